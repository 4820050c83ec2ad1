/*
 * Framework exception built from a cause, an error code, or a code with arguments and cause, the
 * last passing null as the final base-class argument.
 */
package com.dalneto.mmcomp.filer;

import org.obsara.exception.ObsaRaException;

public class InvalidFieldMappingException extends ObsaRaException {
    public InvalidFieldMappingException (Exception cause){
        super(cause);    
    }
    public InvalidFieldMappingException (String errorCode){
        super(errorCode);   
    }
    public InvalidFieldMappingException (String errorCode, String args[], Exception cause){
        super(errorCode, args, cause, null);   
    }

}
