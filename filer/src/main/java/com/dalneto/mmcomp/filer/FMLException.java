/*
 * Signals FML failures; the three-argument form builds its message from a template key and
 * arguments, passing mor_filer as the final constructor argument.
 */
package com.dalneto.mmcomp.filer;

import org.obsara.exception.ObsaRaException;

public class FMLException extends ObsaRaException
{
  public FMLException(Exception e)
  {
    super(e);  
  }

  public FMLException(String simpleMessage)
  {
    super(simpleMessage);  
  }

  public FMLException(String templateKey, String[] messageArgs, Exception linkedException)
  {
    super(templateKey, messageArgs, linkedException, "mor_filer");
  }  
  
}
