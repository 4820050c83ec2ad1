/*
 * Signs a user in from a single encrypted "key" request parameter. The key is decrypted using the
 * domain's fpmail.enckey setting, then split into &-separated name=value pairs: username,
 * subdomain, password, nextpage and temporary. It is then checked against the stored user. Any
 * failed step generates the "index" page instead. On success the user is logged in, a session ADOM
 * of user info is built, and the nextpage is generated.
 */
package org.obsara.mmcomp.security;

import java.io.IOException;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.adom.ADOM;
import org.obsara.config.Config;
import org.obsara.security.MissingSecurityEntityException;
import org.obsara.security.SecurityContext;
import org.obsara.security.User;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.servlet.SystemContext;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

/// Signs in the user given in an encrypted key that carries the user name and a hash of the password.

public class SignIn implements ActionService
{
  public void doService( ActionServiceContext asc ) throws ServiceException, IOException
  {
    try
    {
      ObsaRaServletRequest	request	= (ObsaRaServletRequest)asc.getRequest();

			// initialize securitydomain and its secconfig
			String								secdom		= request.getParameter("secdom", "main");
			Config								sdconfig	= Utils.getSecurityDomainConfig(secdom);
			SecurityContext				sctx			= Utils.getSecurityContext(request, sdconfig);

      String								enckey			= sdconfig.getParameter("fpmail.enckey").stringValue("");

      String key=request.getParameter("key", "");
      key = SystemContext.encryptor().decrypt( key, "accurl"+enckey );
      // A failed decryption is recognised by this marker value in place of the plain text.
      if(key.equals("DECRYPT_ERROR!") )
      {
        request.generatePage( "index" );
        return;
      }
      
      
      String				userName;
      String				subDomain;
      String				password;
      String				nextPage;
      String				temporary=null;

      {
        String					def;
        String					prm;
        String					val;
        
        userName			= "";
        subDomain			= "";
        password			= "";
        nextPage			= "";
        temporary			= null;
        
        StringParser	parser		= new StringParser( key, '&');
        // Unknown names are ignored, and a repeated name keeps its last value.
        while (parser.hasMore())
        {
          def	= parser.nextItem();
          prm	= XString.before(def, '=', null);
          val	= XString.after(def, '=', null);

               if (prm.equals("username"))	userName	= val;
          else if (prm.equals("subdomain"))	subDomain	= val;
          else if (prm.equals("password"))	password	= val;
          else if (prm.equals("nextpage"))	nextPage	= val;
          else if (prm.equals("temporary"))	temporary	= val;
        }
      }// block
      
      if (userName.equals(""))
      {
        request.generatePage( "index" );
        return;
      }

      User		user	= null;
      try
      {
        sctx.setSubdomain( subDomain );
        user	= sctx.getUser(userName);
				if (user.isAccountDisabled())
				{
					request.generatePage( "index" );
					return;
				}

        // The key carries String.valueOf of the stored password's hashCode, not the password
        // itself. For example, a stored password whose hashCode is -123 must arrive as
        // password=-123.
        if (!String.valueOf(XString.safe(user.getPassword()).hashCode()).equals(password))
        {
          request.generatePage( "index" );
          return;
        }
      }
      catch (MissingSecurityEntityException fe)
      {
        request.generatePage( "index" );
        return;
      }
      
      sctx.login(user);
      
			// There is one user-info ADOM per security domain, because secdom is part of its name.
			String			adomName	= "mor_security_userinfo_"+secdom;
      ADOM				adom	= request.newSessionADOM(adomName);
      adom.setResBundleName("mor_security");
      Utils.populateUserInfo(adom, user, true);

      // disable caching
      request.setAllowCaching( -1 ); 

      request.generatePage( nextPage );

      if (temporary != null)
      if (temporary.equalsIgnoreCase("true"))
      {
        // With temporary=true the page has already been generated under the login. The login is
        // then dropped, and only the user name is kept in the temporary.loggedin session
        // attribute.
        sctx.logout();
        request.getSession().setAttribute("temporary.loggedin", user.getName() );
      }

    }
    catch (Exception e)
    {
      throw new ServiceException(e);
    }
  }
}
