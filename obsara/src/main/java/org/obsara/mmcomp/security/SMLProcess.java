/*
 * Runs an SML script as a process step against the security context of a configured domain.
 * prepare must run before processRecord. It reads the secdom, authority, checkpoint and sml
 * parameters, checks that the current user may run the script, and builds the SML object.
 * processRecord then executes the script and records its result as the completion code. Security
 * and configuration failures in prepare become ProcessException.
 */
package org.obsara.mmcomp.security;

import org.obsara.config.Config;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigurationException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.security.SecurityContext;
import org.obsara.security.SecurityContextException;
import org.obsara.security.User;

/// A Process for the system to execute SMLs.

public class SMLProcess extends org.obsara.process.Process
{
  /**
   * An authority value of ADMIN (1) skips the checkpoint test. Any other value, including the
   * default LUSER (2), requires it.
   */
  private static final int						ADMIN						= 1;
  private static final int						LUSER						= 2;
  
  private ConfigParameter							authority;
  private ConfigParameter							checkpoint;
  
  private String											smlStr;
  private String											secdom;
  private SML 												sml;


	//					------------------------------------------------------------------------------- {initialization & run}

  @Override
  public void prepare() throws ProcessException
  {
    if (logger.LEVEL1) logger.printres("*PROCESS_STARTED", callDef.getStepName());
    
    try
    {
      // resolve securitydomain path and its secconfig
      secdom				= processConfig.getParameter("secdom").resolve(request).stringValue("main");
      Config					sdconfig		= Utils.getSecurityDomainConfig( secdom );
      SecurityContext	sctx				= Utils.getSecurityContext(request, sdconfig);

			authority			= processConfig.getParameter("authority");
      checkpoint		= processConfig.getParameter("checkpoint");
      // The script text is read as a plain string, while authority and checkpoint are kept as
      // parameters and resolved against the request further down.
      smlStr				= processConfig.getParameter("sml").stringValue();
      if (logger.LEVEL2)
      {
        logger.printres("*PROCESS_PARAMETERS_LINE");
        logger.printres("SML_PROCESS_PARAMETERS", authority+"", checkpoint+"", smlStr +"" );
      }
			String			checkpointValue	= checkpoint.resolve(request).stringValue("");
			if (logger.LEVEL2 && checkpoint.hasMScript()) logger.printres("CHECKPOINT_RESOLVED", checkpointValue );

      // check authority (delegated) for executing sml
			int				authorityValue	= authority.resolve(request).intValue( LUSER );
      User			currentUser			= sctx.getCurrentUser();
      // The check passes when authority resolves to ADMIN or the checkpoint resolves to "".
      // Otherwise the current user must hold the checkpoint authority. Example: authority 2 with
      // checkpoint "x" runs only if hasAuthority(user, "x") is true.
      if ((authorityValue != ADMIN) && !checkpointValue.equals("") && !sctx.hasAuthority(currentUser, checkpointValue ) )
      {
        if (logger.LEVEL1) logger.printres("AUTHORITY_INSUFFICIENT_FOR_SML");
        throw new ProcessException(	this,
																		"INSUFFICIENT_AUTHORITY_TO_EXECUTE_SML",
																		null,
																		null);
      }
      if (logger.LEVEL2) logger.printres("AUTHORITY_SUFFICIENT_FOR_SML");

			sml	= new SML(sctx, sdconfig, request, logger);
    }
		catch (SecurityException ex)
		{
			throw new ProcessException( ex );
		}
		catch (ConfigurationException ex)
		{
			if (logger.LEVEL1) logger.printres("*EXCEPTION_OCCURED", ex.getMessage());
			throw new ProcessException( ex );
		}
		catch (SecurityContextException ex)
		{
			if (logger.LEVEL1) logger.printres("*EXCEPTION_OCCURED", ex.getMessage());
			throw new ProcessException( ex );
		}
  }

  @Override
  public void processRecord(ProcessRecord prec) throws ProcessException
  {
    try
		{
      // Uses the SML object built in prepare. Any failure is wrapped under the SML_PROCESS_ERROR
      // key.
      setCompletionCode( sml.execute(smlStr) );
		}
    catch (Exception ex)
		{
      if (logger.LEVEL1) logger.printres("*EXCEPTION_OCCURED", ex.getMessage());
			throw new ProcessException(this, "SML_PROCESS_ERROR", null, ex);
    }
  }
  
  @Override
  public void finalizeProcess() throws ProcessException
  {
    if (logger.LEVEL2) logger.printres("*PROCESS_FINALIZING", callDef.getStepName());
  }
  
}
