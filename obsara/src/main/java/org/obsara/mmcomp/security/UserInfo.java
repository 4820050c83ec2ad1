/*
 * Keeps an ADOM in step with the current user of the request's security domain. For a signed-in
 * user, the ADOM is refilled only when it is empty or when its lmodified attribute differs from
 * the user's last-modified value. Without a user, it holds the remembered user and subdomain
 * names, unless the remember option is 1, in which case it is emptied.
 */
package org.obsara.mmcomp.security;

import org.obsara.adom.ADOM;
import org.obsara.config.Config;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.security.RememberUser;
import org.obsara.security.SecurityContext;
import org.obsara.security.SecurityContextException;
import org.obsara.security.User;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

/// Populates a ADOM with user info.

public class UserInfo implements DataService
{
  public void doService( ADOM adom, DataServiceContext dsc ) throws ServiceException
  {
    try
    {
      ObsaRaRequest		request	= dsc.getRequest();
			String							secdom	= Utils.getSecurityDomainName(request, dsc.getDataSourceConfig());
			Config								sdconfig= Utils.getSecurityDomainConfig(secdom);
			SecurityContext				sctx		= Utils.getSecurityContext(request, sdconfig);
        User									user		= sctx.getCurrentUser();

      if (user != null)
      {      
        boolean									populate	= adom.getNodeCount() == 0;
        if (!populate)
        {
					String	lm		= ""+user.getLModified();
          // Any exception while reading or comparing the attribute, for example when it is
          // missing, forces a refill.
          try	{ if (!adom.getAttribute("lmodified").equals(lm))  populate	= true; }
          catch (Exception ex) { populate	= true; }
        }
        if (populate)	
        {
          adom.clear();
          Utils.populateUserInfo(adom, user, true);
        }
        return;
      }
      RememberUser remember = sctx.getRememberUser();
      if( remember.getOption() != 1 )
      {
          adom.clear();
          adom.setNodeValue("username", remember.getRecentUserName());
          adom.setNodeValue("subdomain", remember.getRecentSubDomain());
          return;
      }
      adom.clear();
      return;
    }
		catch (SecurityContextException ex)
		{
			throw new ServiceException(ex);
		}
    catch (SecurityException ex)
		{
			throw new ServiceException(ex);
		}
  }
  
}
