/*
 * Service exception for the Filer extra features; only the constructor taking a code, arguments
 * and cause sets the mor_filer_extra resource bundle.
 */
package com.dalneto.mmcomp.filer;

import org.obsara.servlet.ServiceException;

public class FilerExtraException extends ServiceException {
    public FilerExtraException (Exception cause){
        super(cause);    
    }
    public FilerExtraException (String errorCode){
        super(errorCode);   
    }
    public FilerExtraException (String errorCode, String args[], Exception cause){
        super(errorCode, args, cause);   
        setResBundleName("mor_filer_extra");
    }
}
