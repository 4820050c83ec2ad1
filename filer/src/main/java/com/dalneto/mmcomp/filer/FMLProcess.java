/*
 * Runs an FML script taken from the process's fml parameter, once for each record. prepare checks
 * the Filer licence, reads the script text and creates a single FML engine. processRecord gives
 * the engine the current record, runs the script and uses the returned code as the process
 * completion code. Configuration, licence and script errors all surface as ProcessException, and
 * finalizeProcess does nothing.
 */
package com.dalneto.mmcomp.filer;

import org.obsara.clang.CLException;
import org.obsara.config.ConfigParameterException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;

public class FMLProcess extends org.obsara.process.Process
{
  public FMLProcess()
  {
  }
  
  
  public void prepare() throws ProcessException
  {
    try
    {
      if (!Filer.checkLicence(request))
        throw new FilerExtraException("NO_LICENCE_AVAILABLE", new String[]{"mor.Filer.Extra"}, null);

      if (logger.LEVEL1)
      {
        logger.print("Process started for step " + callDef.getStepCaption() + " ...");  
      }

      fmlScript = processConfig.getParameter("fml").stringValue();
        
      if (logger.LEVEL1)      
        logger.print("FML : \n" + fmlScript);
    
      fmlEngine = new FML(request, logger);
    }
    catch (ConfigParameterException e)
    {
      throw new ProcessException(e);
    }      
    catch (FilerExtraException e)
    {
      throw new ProcessException(e);
    }      
  }
  
  
  public void processRecord(ProcessRecord masterRecord) throws ProcessException
  {
    try
    {
      // The record must be set before execute so the script runs against the current record.
      fmlEngine.setProcessRecord(masterRecord); 
      setCompletionCode(fmlEngine.execute(fmlScript));
    }
    catch (CLException e)
    {
      throw new ProcessException(e);
    }
  }
  
  
  public void finalizeProcess() throws ProcessException
  {
  }
  
  
  private String fmlScript;
  private FML fmlEngine;
}
