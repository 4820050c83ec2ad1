/*
 * Standalone program that connects to a fixed FTP server, logs in and downloads one remote file to
 * a local path, echoing the protocol exchange to standard output. Connecting and the transfer sit
 * in separate try blocks. A connection failure exits at once with status 1, while transfer errors
 * only set the error flag. When the transfer block finishes, the finally block disconnects and the
 * program exits with 1 on error and 0 otherwise.
 */
package com.dalneto.mmcomp.net.ftp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

/*
 * Connects to an FTP server and retrieves a single remote file into a local file.
 */
public class Test
{

    public static final void main(String [] args)
    {
        String          filename, localFile, remoteFile, user, pass;
        boolean           binaryTransfer = false, error = false;
        FTPClient         ftp            = null;
        OutputStream      output;

        ftp = new FTPClient();
        
        
        // The listener prints each command and reply as they pass over the control connection.
        ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out)));
        
        String server = "ftp.example";
        user = "ftpuser";
        pass = "<password>";
        localFile = "C:\\tmp\\Project278.res";
        remoteFile = "/htdocs/Project1.res";
        filename = remoteFile;
        binaryTransfer = true;

        try
        {
            int reply;
            // No port is given, so the client uses the FTP default.
            ftp.connect(server);
            System.out.println("Connected to " + server + ".");

            // After connection attempt, you should check the reply code to verify
            // success.
            reply = ftp.getReplyCode();

            if(!FTPReply.isPositiveCompletion(reply))
            {
                ftp.disconnect();
                System.err.println("FTP server refused connection.");
                // Status 1 ends the program before login is attempted.
                System.exit(1);
            }
        }
        catch(IOException e)
        {
            if(ftp.isConnected())
            {
                try
                {
                    ftp.disconnect();
                }
                catch(IOException f)
                {
                    // do nothing
                }
            }
            System.err.println("Could not connect to server.");
            e.printStackTrace();
            System.exit(1);
        }

        try
        {
            // A rejected login only logs out; error stays false, so the program still exits with
            // 0.
            if(!ftp.login(user, pass))
            {
                ftp.logout();
            }
            else
            {
            System.out.println("Remote system is " + ftp.getSystemName());

            // binaryTransfer is set to true above, so the type is always binary here.
            if(true == binaryTransfer)
                ftp.setFileType(FTP.BINARY_FILE_TYPE);

            // Passive mode is chosen after login and before the transfer that uses it.
            ftp.enterLocalPassiveMode();


                output = new FileOutputStream(localFile);

                
                // The remote file is streamed into output, which is closed right after.
                ftp.retrieveFile(filename, output);
                
                output.close();
            

            ftp.logout();
            }
        }
        catch(FTPConnectionClosedException e)
        {
            // This handler must come before the IOException one because
            // FTPConnectionClosedException is its subclass.
            error = true;
            System.err.println("Server closed connection.");
            e.printStackTrace();
        }
        catch(IOException e)
        {
            error = true;
            e.printStackTrace();
        }
        finally
        {
            if(ftp.isConnected())
            {
                try
                {
                    ftp.disconnect();
                }
                catch(IOException f)
                {
                    // do nothing
                }
            }
        }
        // error is set only by the two catch blocks above, so any other path ends with status 0.
        System.exit(error ? 1 : 0);
    }
}
