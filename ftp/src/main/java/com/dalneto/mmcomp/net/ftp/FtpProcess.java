/*
 * Runs an Ftpl script as a process step over one FTP connection. prepare checks the mor.Net
 * licence and connects through FtpConnection, using the ftpConnection configuration named by
 * ftpconn. It then hands the client to a new FtpLanguage along with the ftpl script text.
 * processRecord executes that script once per record on the same connection, and finalizeProcess
 * logs out and disconnects, so the three must run in that order.
 */
package com.dalneto.mmcomp.net.ftp;

import com.dalneto.mmas.LicenceManager;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.obsara.clang.CLException;
import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.config.ConfigurationException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;

public class FtpProcess extends org.obsara.process.Process
{

    
    /**
     * language, script and ftpClient are set only by prepare; calling processRecord before prepare
     * dereferences a null language.
     */
    private FtpLanguage language = null;
    private String script = null;
    private FTPClient ftpClient = null;
    
    public FtpProcess()
    {
        super();
    }
    
    
    public void prepare()
    throws ProcessException
    {

        try
        {

            LicenceManager lm = LicenceManager.getInstance();
            if(lm.isLicenceValid("mor.Net", request) == false)
            {
                throw new FtpException("NO_LICENCE_AVAILABLE" , new String[]{"mor.Net"}, null);
            }

            if (logger.LEVEL1)
            {
                logger.print("Process started for step " + callDef.getStepCaption() + " ...");
            }

            String ftpconn;
            Config ftpconnConfig = null;
            
        
            ftpconn = processConfig.getParameter("ftpconn").resolve(request).stringValue();
            ftpconnConfig = ConfigManager.getConfig("ftpConnection", ftpconn);
        
            // Unlike the other failures here, a missing configuration is raised directly as
            // ProcessException rather than through FtpException.
            if(ftpconnConfig == null)
                throw new ProcessException(this, "FTP_CONNECTION_CONFIG_MISSING", new String[]{ftpconn}, null);
            
            ftpClient = FtpConnection.getFTPClient(request, ftpconnConfig);
        
            this.language = new FtpLanguage(request, logger);
            language.setFTPClient(this.ftpClient);
            // The script is read without resolve, so it is taken from the configuration as
            // written.
            this.script = processConfig.getParameter("ftpl").stringValue();

            if (logger.LEVEL1)
            {
                logger.print("Ftp Language : \n" + this.script);
            }


        }
        catch (FtpException e)
        {
            throw new ProcessException(e);
        }
        catch (ConfigurationException e)
        {
            throw new ProcessException(e);
        }        
        
        
    }
    
    
    public void processRecord(ProcessRecord record)
    throws ProcessException
    {
        
        try
        {
            
            // The record is set first so the script sees the current record; the script's return
            // value becomes the completion code.
            language.setProcessRecord(record);
            this.setCompletionCode(language.execute(script));
            
        }
        catch (CLException e)
        {
            throw new ProcessException(e);
        }
        
    }
    
    
    public void finalizeProcess()
    throws ProcessException
    {
        
       // This is skipped when prepare never connected or when the script has already disconnected.
       if(ftpClient != null && ftpClient.isConnected())
       {
           try
           {
            ftpClient.logout();
            ftpClient.disconnect();
           }
           catch (IOException e)
           {
            throw new ProcessException(e);
           }                                
       }
        
        
    }

}
