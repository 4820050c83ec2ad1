/*
 * Provides a small script language, Ftpl, whose functions drive one FTPClient: transfers, transfer
 * type, remote file and directory changes, site commands, and connect or disconnect. The static
 * syntax table maps each function name and its parameter types to an integer id, and
 * executeFunction dispatches on that id to a private method. The client comes from outside through
 * setFTPClient and is shared by all calls. Each command therefore acts on whatever state earlier
 * commands left, such as the transfer type or an open or closed connection.
 */
package com.dalneto.mmcomp.net.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.obsara.clang.CLException;
import org.obsara.clang.CustomLanguage;
import org.obsara.clang.FunctionSyntax;
import org.obsara.clang.LanguageSyntax;
import org.obsara.clang.ParameterSyntax;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;

public class FtpLanguage extends CustomLanguage
{

    /**
     * Each id links a syntax entry to its case in executeFunction, so it must be unique and appear
     * in both places; the order of entries in the table does not matter.
     */
    private final static int GET            =  1;
    private final static int PUT            =  2;
    private final static int BINARY         =  3;
    private final static int ASCII          =  4;
    private final static int DELETE         =  5;
    private final static int RENAME         =  6;
    private final static int RMDIR          =  7;
    private final static int MKDIR          =  8;
    private final static int CONNECT        =  9;
    private final static int DISCONNECT     = 10;
    private final static int SITE_COMMAND   = 11;

    // parameter type 1 is a string, 2 an integer
    private static LanguageSyntax  syntax = new LanguageSyntax("Ftpl", new FunctionSyntax [] 
        {
            new FunctionSyntax(GET, "get", new ParameterSyntax [] { new ParameterSyntax(ParameterSyntax.PT_STRING, "Remote File", true),
                                                                    new ParameterSyntax(ParameterSyntax.PT_STRING, "Local File", true) }),
            new FunctionSyntax(PUT, "put", new ParameterSyntax [] { new ParameterSyntax(ParameterSyntax.PT_STRING, "Local File", true),
                                                                    new ParameterSyntax(ParameterSyntax.PT_STRING, "Remote File", true) }),
            new FunctionSyntax(DELETE, "delete", new ParameterSyntax [] { new ParameterSyntax(ParameterSyntax.PT_STRING, "Remote File", true) }),
            new FunctionSyntax(RENAME, "rename", new ParameterSyntax [] { new ParameterSyntax(ParameterSyntax.PT_STRING, "Remote File", true),
                                                                          new ParameterSyntax(ParameterSyntax.PT_STRING, "New Remote File", true) }),
            new FunctionSyntax(CONNECT, "connect", new ParameterSyntax [] { new ParameterSyntax(ParameterSyntax.PT_STRING, "Host Addr", true),
                                                                            new ParameterSyntax(ParameterSyntax.PT_INT, "Port", false) }),
            new FunctionSyntax(RMDIR, "rmdir", new ParameterSyntax [] { new ParameterSyntax(ParameterSyntax.PT_STRING, "Remote Directory", true) }),
            new FunctionSyntax(MKDIR, "mkdir", new ParameterSyntax [] { new ParameterSyntax(ParameterSyntax.PT_STRING, "Remote Directory", true) }),
            new FunctionSyntax(SITE_COMMAND, "sitecommand", new ParameterSyntax [] { new ParameterSyntax(ParameterSyntax.PT_STRING, "Arguments", true) }),
            new FunctionSyntax(BINARY, "binary", new ParameterSyntax [] { }),
            new FunctionSyntax(DISCONNECT, "disconnect", new ParameterSyntax [] { }),
            new FunctionSyntax(ASCII, "ascii", new ParameterSyntax [] { })
            
        });


    /**
     * Null until setFTPClient is called; any command run before then fails with a
     * NullPointerException, which executeFunction wraps in a CLException.
     */
    private FTPClient ftpClient = null;

    
    public FtpLanguage(ObsaRaRequest request, Logger logger)
    {
        super(request, logger);
        // get and put resolve their local paths through this request.
        this.request = request;
    }
    
    public void setFTPClient(FTPClient client)
    {
        this.ftpClient = client;
    }
    
    /**
     * Every command returns 0 whatever the server replies, except get, which fails when the file
     * is not retrieved. An id with no matching case also returns 0. Any exception is wrapped in a
     * CLException.
     */
    public int executeFunction(int id, Object [] args)
    throws CLException
    {
        int result = 0;
        try
        {
            // Arguments are cast by position to the types the syntax declares; a wrong type raises
            // ClassCastException, which is wrapped like any other failure.
            switch(id)
            {
                case GET:
                    result = get((String) args[0], (String)args[1]);
                    break;
                case PUT:
                    result = put((String) args[0], (String)args[1]);
                    break;
                case BINARY:
                    result = binary();
                    break;
                case ASCII:
                    result = ascii();
                    break;
                case DELETE:
                    result = delete((String) args[0]);
                    break;
                case RENAME:
                    result = rename((String) args[0], (String) args[1]);
                    break;
                case RMDIR:
                    result = rmdir((String) args[0]);
                    break;
                case MKDIR:
                    result = mkdir((String) args[0]);
                    break;        
                case CONNECT:
                    result = connect((String) args[0], (Integer) args[1]);
                    break;        
                case DISCONNECT:
                    result = disconnect();
                    break;        
                case SITE_COMMAND:
                    result = sitecommand((String) args[0]);
                    break;
            }
        }
        catch(Exception e)
        {
            throw new CLException(e);
        }
        return result;
    }

    public LanguageSyntax getSyntax()
    {
        return syntax;
    }
    
    private int get(String remoteFile, String localFile)
    throws Exception
    {
        // The request maps the local name to a file, and missing parent directories are created
        // before the file is opened for writing.
        File f = request.getOutputFile(localFile, "octet/stream");
        f.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(f);
        // The stream is not closed if retrieveFile throws. A transfer the server refuses (e.g. a
        // missing remote file) drops the empty local file and raises FILE_NOT_RETRIEVED.
        boolean done = ftpClient.retrieveFile(remoteFile, os);
        os.close();
        if(!done)
        {
            f.delete();
            // The message carries the remote name and the server's last reply, trimmed of its
            // trailing line break.
            throw new FtpException("FILE_NOT_RETRIEVED", new String[]{remoteFile, ftpClient.getReplyString().trim()}, null);
        }
        return 0;
    }
    
    private int put(String localFile, String remoteFile)
    throws Exception
    {
        // The request resolves the local path before it is opened for reading.
        InputStream is = new FileInputStream(request.getRealFile(localFile));
        ftpClient.storeFile(remoteFile, is);
        is.close();
        return 0;
    }
    
    private int binary()
    throws Exception
    {
        // The type stays in force for every later get and put on this client until it is changed;
        // the client starts in ASCII.
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        return 0;
    }
    
    private int ascii()
    throws Exception
    {
        // Text transfers in this type may translate line endings, which binary() avoids.
        ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
        return 0;
    }
    
    private int delete(String remoteFile)
    throws Exception
    {
        ftpClient.deleteFile(remoteFile);
        return 0;
    }
    
    private int rmdir(String remoteDir)
    throws Exception
    {
        ftpClient.removeDirectory(remoteDir);
        return 0;
    }
    
    private int mkdir(String remoteDir)
    throws Exception
    {
        ftpClient.makeDirectory(remoteDir);
        return 0;
    }
    
    private int sitecommand(String command)
    throws Exception
    {
        // The argument string is sent unchanged as the parameter of the SITE command.
        ftpClient.sendSiteCommand(command);
        return 0;
    }

    private int rename(String from, String to)
    throws Exception
    {
        ftpClient.rename(from, to);
        return 0;
    }


    private int connect(String host, Integer port)
    throws Exception
    {
        int iport;
        // connect's port is the only parameter the syntax declares with false; when omitted it
        // arrives as null. For example, connect("host") uses 21 and connect("host", 2121) uses
        // 2121.
        if(port == null)
            iport = FTP.DEFAULT_PORT;
        else
            iport = port.intValue();
        // Only opens the control connection on the shared client; logging in is not part of this
        // command.
        ftpClient.connect(host, iport);
        return 0;
    }
    
    private int disconnect()
    throws Exception
    {
        // Closes the connection without sending QUIT first.
        ftpClient.disconnect();
        return 0;
    }

}
