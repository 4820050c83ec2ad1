/*
 * Builds and caches SecurityContext objects and uses them to enforce access control definitions. A
 * security domain's configuration names a broker. That broker's configuration is parsed once into
 * a SecurityBrokerConfig, whose broker instance is created and initialised on first use and then
 * shared. Each request caches its own SecurityContext per domain and broker. checkAccessAuthority
 * resolves a definition's checkpoint and tests it against the current user. On failure it either
 * returns false or renders a failure, error or login page, depending on whether a CurrentPage is
 * given.
 */
package org.obsara.security;

import java.io.IOException;

import org.obsara.config.Config;
import org.obsara.config.ConfigCache;
import org.obsara.config.ConfigManager;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.page.CurrentPage;
import org.obsara.page.PageGenerationException;
import org.obsara.security.broker.SecurityBroker;
import org.obsara.security.broker.SecurityBrokerConfig;
import org.obsara.servlet.ObsaRaRequest;

/** This is the component for providing a way to get security related information.
*/

public class SecurityManager {

	/**
	 * A unit marked new is parsed into a SecurityBrokerConfig and kept as its data object, which
	 * this method then returns.
	 */
	private static SecurityBrokerConfig getSecurityBrokerConfig(String name)
	throws ConfigurationException{
		ConfigUnit unit = ConfigCache.getUnit("",name);
		if(unit == null)
			throw new ConfigurationException("CONFIG_UNIT_MISSING",new String[]{name},null);
		if(unit.isNew()){
			parse(unit);
		}
		return (SecurityBrokerConfig) unit.getDataObject();
	}

	private static SecurityContext getSecurityContext(
		ObsaRaRequest request,
		String secdom,
		String brokerName,
		String conn)
	throws SecurityContextException{

		// Keyed by domain and broker, so repeated lookups in one request share one context and its
		// broker context.
		String securityContextKey = "obsara.security.context." + secdom + "." + brokerName;
		SecurityContext securityContext =
			(SecurityContext)request.getAttribute(securityContextKey);
		if(securityContext != null) return securityContext;

		try{
			SecurityBrokerConfig sbconfig = getSecurityBrokerConfig("securityBroker:" + brokerName);

			String className = sbconfig.getClassName();

			if(className == null || className.length() == 0)
				throw new SecurityContextException("SECURITY_BROKER_CLASS_NAME_MISSING",
					new String[]{brokerName},null);

			// Checked again inside the lock so concurrent first requests create only one broker
			// per config. A given conn value is added to the parameters before init.
			if(sbconfig.broker == null){
				synchronized(sbconfig){
					if(sbconfig.broker == null){
						// This configured class name is replaced by a differently cased one before
						// loading.
						if (className.equals("org.obsara.mmcomp.security.RelDBSecurityBroker")) {
							className = "org.obsara.mmcomp.security.ReldbSecurityBroker";
						}
						SecurityBroker broker = (SecurityBroker) Class.forName(className).newInstance();
						if(conn != null)
							sbconfig.getParameters().put("conn", new ConfigParameter("conn", conn));
						broker.init(request, sbconfig);
						sbconfig.broker = broker;
					}
				}
			}

			securityContext = new SecurityContext(request, sbconfig, secdom);
		}
		catch(Exception e){
			throw new SecurityContextException(e);
		}

		request.setAttribute(securityContextKey, securityContext);

		return securityContext;
	}

	private static synchronized void parse(ConfigUnit unit)
	throws ConfigurationException{

		SecurityBrokerConfig sbconfig = new SecurityBrokerConfig(unit);
		unit.setDataObject(sbconfig);
	}

	/**
	 * This method provides an access object for security actions.
	 * @return SecurityContext object that user can use for application related to security.
	 * @see org.obsara.security.SecurityContext
	 * @param request the ObsaRa request object
	 * @param securityDomainName security domain name.
	 * It should be a defined One. The definition is placed in the configuration file.
	 * @exception SecurityContextException
	 */
	public static SecurityContext getSecurityContext(
		ObsaRaRequest request,
		String securityDomainName)
	throws SecurityContextException{
		try{
			Config sdconfig = ConfigManager.getConfig("securityDomain", securityDomainName);
			if(sdconfig == null)
				throw new SecurityContextException("SECURITY_DOMAIN_CONFIGURATION_MISSING",
					new String[]{securityDomainName}, null);

			// An sbroker parameter names the broker directly. Otherwise broker is used, and the
			// conn parameter is read unresolved and passed into the broker config.
			String brokerName = sdconfig.getParameter("sbroker").resolve(request).stringValue(null);
			String conn  = null;
			if(brokerName == null){
				brokerName = sdconfig.getParameter("broker").resolve(request).stringValue();
				conn = sdconfig.getParameter("conn").stringValue(); //don't resolve it
			}
						
			SecurityContext sctx = getSecurityContext(request, securityDomainName, brokerName, conn);
			// Cookie settings default to option "2" and a max age of 2592000, which is 30 × 86400,
			// i.e. 30 days in seconds.
			sctx.getRememberUser().setOption(
				sdconfig.getParameter("cookie.opt").stringValue("2"),
				sdconfig.getParameter("cookie.maxage").intValue(2592000));

			return sctx;
		}
		catch(ConfigurationException ex){
			throw new SecurityContextException(ex);
		}
	}

	/**provide an easy way to access security
	 * @param request the ObsaRa request object
	 * @param acdStr access control definition in String form
	 * @param currpage a CurrentPage object->ex:request.getCurrentPage()
	 */
	public static boolean checkAccessAuthority(ObsaRaRequest request, String acdStr, CurrentPage currpage)
	throws Exception{
		AccessControlDefinition acd = new AccessControlDefinition(acdStr);
		return  checkAccessAuthority(request, acd, currpage);
	}
	
	/**provide an easy way to access security
	 * @param request the ObsaRa request object
	 * @param acd access control definition object
	 */
	public static boolean checkAccessAuthority(ObsaRaRequest request, AccessControlDefinition acd)
	throws Exception{
		return checkAccessAuthority(request, acd, null);
	}
	

	
	
	/**provide an easy way to access security
	 * @param request the ObsaRa request object
	 * @param acd access control definition object
	 * @param currpage a CurrentPage object->ex:request.getCurrentPage()
	 */
	public static boolean checkAccessAuthority(ObsaRaRequest request, AccessControlDefinition acd, CurrentPage currpage)
	throws Exception{
		// A definition without a checkpoint grants access without consulting any context.
		String cp = "";
		if(acd.hasCheckPoint()){
			SecurityContext sctx = null;
			try{
				sctx = getSecurityContext(request, acd.getSecurityDomain());
			}
			catch(SecurityContextException sce){
				// A missing security component grants access; other context failures propagate.
				if(sce.getMessage().equals("NO_SECURITY_COMPONENT_AVAILABLE"))
					return true;
				throw sce;
			}
			User currentUser = sctx.getCurrentUser();
			try{
				try{
					cp = request.resolve(acd.getCheckPoint());
				}
				catch(Exception ex){
					ex.printStackTrace();
					throw new AuthorizationException("Insufficient authority!");
				}

				// A blank resolved checkpoint grants access.
				if(cp != null && cp.trim().length() > 0){
					if(cp.equals("IS_LOGGED_IN")){
						if(currentUser == null)
							throw new NoUserAttachedException("NO_USER_IN_SESSION");
					}
					else{
						boolean isRoleCp = false;
						boolean hasRoleCp = false;
						// An IS_<role> checkpoint naming an existing role needs the user to hold
						// that role, e.g. IS_ADMIN needs a role named ADMIN. If the role lookup
						// throws, the checkpoint is handled as an ordinary one.
						if(cp.startsWith("IS_") && cp.length() > 3){
							try{
								String roleName = cp.substring(3);
								sctx.getRole(roleName);
								isRoleCp = true;
								Role[] userRoles = currentUser.getRoles();
								for(int i=0; i<userRoles.length; i++){
									if(roleName.equals(userRoles[i].getName())){
										hasRoleCp = true;
										break;
									}
								}
							}
							catch(Exception e){}
						}
						if(!isRoleCp){
							try{
								sctx.getCheckPoint(cp);
							}
							catch(MissingSecurityEntityException mse){
								// an undefined check point is granted only through hasAuthority below
							}
						}
						// A missing user is reported before authority so the login flow runs. A
						// role checkpoint must pass both the role test and hasAuthority.
						if(currentUser == null)
							throw new NoUserAttachedException("NO_USER_IN_SESSION");
						else if((isRoleCp && !hasRoleCp) || !sctx.hasAuthority(currentUser, cp) )
							throw new AuthorizationException("Insufficient authority!");
					}
				}
			}
			catch(AuthorizationException ae){
				// Without a page, denial is just false. Otherwise a NOT_AUTHORIZED_TO_ACCESS
				// message is created and the failure page or the default error page is generated.
				if(currpage == null)
					return false;

				String pg = acd.getFailurePage();
				if(pg != null){
					request.createMessage(
						"obsara.PageGenerator",
						"NOT_AUTHORIZED_TO_ACCESS",
						new String[]{acd.getCheckPoint()},
						null);
					request.buildErrorResponse(request.resolve(pg));
					request.generatePage(request.resolve(pg));
				}
				else{
					request.createMessage(
						"obsara.PageGenerator",
						"NOT_AUTHORIZED_TO_ACCESS",
						new String[]{acd.getCheckPoint()},
						null);
					request.generateDefaultErrorPage();
				}
				return false;
			}

			catch(NoUserAttachedException nuae){
				// Without a page, the exception reaches the caller. Otherwise the current page
				// name is pushed and the next page flushed, then the login page is generated or
				// the browser is redirected to the context root.
				if(currpage == null)
					throw nuae;

				String pg = acd.getLoginPage();
				if(pg != null && pg.length() > 0){
					if(currpage != null){
						currpage.pushSelfName();
						currpage.flushNextPage();
					}
					request.generatePage(request.resolve(pg));
				}
				else{
					try{
						if(currpage != null){
							currpage.pushSelfName();
							currpage.flushNextPage();
						}
						request.getResponse().sendRedirect(request.getContextPath() + "/");
					}
					catch(IOException ioe){
						throw new PageGenerationException("Failed to redirect to main page!", null, ioe);
					}
				}
				return false;
			}
		}
		return true;
	}
}
