/*
 * Carries FTP failures as ObsaRaException; only the three-argument constructor binds its message
 * key and parameters to the mor_ftp resource bundle.
 */
package com.dalneto.mmcomp.net.ftp;

import org.obsara.exception.ObsaRaException;

public class FtpException extends ObsaRaException
{
    public FtpException(Exception e)
    {
        super(e);
    }

    public FtpException(String message)
    {
        super(message);
    }
    
    public FtpException(String message, String [] msgParams, Exception e)
    {
        super(message, msgParams, e);
        this.setResBundleName("mor_ftp");
    }
}
