/*
 * Exposes a remote FTP directory listing as a query process that yields one result record per
 * entry. prepare checks the mor.Net licence and connects through FtpConnection, keeping the
 * remotePath parameter unresolved. processRecord resolves it, lists that path and rewinds a
 * cursor. getNextResultRecord then returns entries one at a time until it returns null. Fields
 * follow the fieldNames order, and finalizeProcess closes the connection.
 */
package com.dalneto.mmcomp.net.ftp;

import com.dalneto.mmas.LicenceManager;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.config.ConfigParameter;
import org.obsara.process.MemoryProcessRecord;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.process.QueryProcess;

public class FtpQueryProcess extends QueryProcess
{

    
    private FTPClient ftpClient = null;
    private ConfigParameter remotePathParam = null;

    /**
     * files and index form the cursor over the latest listing; each processRecord call replaces
     * both.
     */
    private FTPFile [] files = null;
    private int index = 0;
    
    
    /**
     * Positions here must match the indexes written in getNextResultRecord, e.g. index 3 is LMDATE
     * and index 9 is USER.
     */
    private String [] fieldNames =  {      "NAME",
                                    "SIZE",
                                    "TYPE",
                                    "LMDATE",
                                    "ISDIR",
                                    "ISFILE",
                                    "ISSYMLINK",      
                                    "GROUP",
                                    "LINK",       
                                    "USER"
                                                    };
    

    public FtpQueryProcess()
    {
        super();
    }
    
    public String [] getFieldNames()
    throws ProcessException
    {
        return fieldNames;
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

        String ftpconn;
        Config ftpconnConfig = null;
            
        ftpconn = processConfig.getParameter("ftpconn").resolve(request).stringValue();
        ftpconnConfig = ConfigManager.getConfig("ftpConnection", ftpconn);
    
        if(ftpconnConfig == null)
            throw new FtpException("FTP_CONNECTION_CONFIG_MISSING", new String[]{ftpconn}, null);
        
        ftpClient = FtpConnection.getFTPClient(request, ftpconnConfig);
            
        // Kept as a parameter rather than a string so that each record can resolve a different
        // path.
        this.remotePathParam = processConfig.getParameter("remotePath");

        }        
        catch (Exception e)
        {
            // Every failure here, including FtpException from the licence or configuration checks,
            // becomes a ProcessException.
            throw new ProcessException(e);
        }        
        
    }
    
    public void processRecord(ProcessRecord record)
    throws ProcessException
    {
        try
        {
            String remotePath = remotePathParam.resolve(request).stringValue("");
                
            files = ftpClient.listFiles(remotePath);
            // Rewinding means a new listing is read from its first entry, not from where the
            // previous one stopped.
            index = 0;
        }
        catch(Exception e)
        {
            throw new ProcessException(e);
        }
        
        
    }
    
    public MemoryProcessRecord getNextResultRecord()
    throws ProcessException
    {

        // processRecord must have run first, since files is null before then; returning null tells
        // the caller the listing is exhausted.
        if(index >= files.length)
            return null;
        
        // Post-increment: with three entries, successive calls return files[0], files[1] and
        // files[2], and then null.
        FTPFile f = files[index++];
        
        MemoryProcessRecord newRecord = new MemoryProcessRecord();
        String [] fields = new String[fieldNames.length];
        newRecord.fields = fields;
        
        
        fields[0] = f.getName();
        fields[1] = f.getSize() + "";
        fields[2] = f.getType() + "";
        // Left null when the parser could not give the entry a timestamp.
        fields[3] = f.getTimestamp() == null ? null : f.getTimestamp().getTimeInMillis() + "";
        fields[4] = f.isDirectory() + "";
        fields[5] = f.isFile() + "";
        fields[6] = f.isSymbolicLink() + "";
        fields[7] = f.getGroup();    
        fields[8] = f.getLink();
        fields[9] = f.getUser();
        
        return newRecord;
        
    }
    
    
    public void finalizeProcess()
    throws ProcessException
    {
        // Disconnects without logging out first; any failure becomes a ProcessException.
        try
        {
            // ftpClient is null when prepare failed before connecting (e.g. without a licence).
            if(ftpClient != null)
                ftpClient.disconnect();   
        }
        catch (Exception e)
        {
            throw new ProcessException(e);
        }        
    }
    
}
