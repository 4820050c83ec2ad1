/*
 * Gives one request a view of a named security domain: who the current user is, login and logout,
 * checkpoint tests, and user, role and checkpoint administration through the configured broker.
 * State is kept at three scopes. Request attributes cache the resolved user and a just-logged-out
 * flag. Session attributes hold the signed-in User, the subdomain and the login challenge, and the
 * SecurityDomain tracks which session ids are signed in. Broker calls share one
 * BrokerCommunicationContext that prepareBroker creates lazily and that carries the current
 * subdomain as its "subdomain" property. getCurrentUser ties these together, restoring a user from
 * a single-sign-on hand-off, a passed session id or a remember-me cookie before reading the
 * domain's record.
 */
package org.obsara.security;

import java.util.ArrayList;
import java.util.Date;

import org.obsara.security.broker.BrokerCommunicationContext;
import org.obsara.security.broker.SecurityBrokerConfig;
import org.obsara.security.domain.SecurityDomain;
import org.obsara.security.domain.SecurityDomainException;
import org.obsara.security.domain.SecurityDomainManager;
import org.obsara.security.domain.SignedUser;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.servlet.ObsaRaSession;
import org.obsara.util.MiscUtils;
import org.obsara.util.MutableInt;
import org.obsara.util.XString;

/** this is the component for getting security related information.*/
public class SecurityContext {
	/**
	 * Prefix for session and request attribute keys; the domain name is appended so several
	 * security domains can keep separate users in one session.
	 */
	private final static String SA_NAME = "obsara.security.current.user.";
	/**
	 * Request attribute prefix that logout and forcedLogout set to "true", so later getCurrentUser
	 * calls in the same request return null.
	 */
	private final static String JUSTLOGGEDOUT = "obsara.security.justloggedout.";
	private final static String DEFAULT_SUBDOMAIN = "";

	private SecurityBrokerConfig sbconfig;
	private ObsaRaRequest request;

	private ObsaRaSession session;
	private BrokerCommunicationContext bcc = null;
	private SecurityDomain secdom;
	private String secdomName = null;
	private String subdomain = null;
	private String sessionId;
	/**
	 * Seconds a challenge from createChallenge stays valid for getCurrentChallenge.
	 */
	private int loginDuration = 30;
	/**
	 * Only set when the request is an ObsaRaServletRequest; otherwise it stays null.
	 */
	private RememberUser remember = null;

	protected SecurityContext(
		ObsaRaRequest request,
		SecurityBrokerConfig sbconfig,
		String domainName) {
			this.request = request;
			this.sbconfig = sbconfig;
			this.session = request.getMMSession();
			this.secdomName = domainName;
			secdom = SecurityDomainManager.getDomain(domainName);

			this.sessionId = request.getMMSession().getId();

			// Restores the subdomain chosen earlier in this session for this domain, falling back
			// to the empty default.
			subdomain = (String)session.getAttribute(
				SA_NAME + "domain" + domainName + ".subdomain");
			if(subdomain == null)
				subdomain = DEFAULT_SUBDOMAIN;

			if(request instanceof ObsaRaServletRequest)
				remember = new RememberUser((ObsaRaServletRequest)request, secdomName);

		}

	/**
	 * Creates the broker context once per SecurityContext and seeds it with the subdomain. If the
	 * broker throws, the trace is printed and bcc stays null, so the next broker call below runs
	 * prepareBroker again.
	 */
	public void prepareBroker(){
		if(bcc == null){
			try{
				bcc = sbconfig.broker.prepare(request);
				if(bcc != null)
					bcc.setProperty("subdomain",subdomain);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}


	public ObsaRaRequest getRequest(){
		return request;
	}

	public void setLoginDuration(int value){
		loginDuration = value;
	}

	public int getLoginDuration(){
		return loginDuration;
	}

	/**
	 * Stores a new challenge and its creation time in the session under a domain-specific key,
	 * replacing any earlier one; the value is the hash code of MiscUtils.timeStamp() in decimal.
	 */
	public String createChallenge(){
		String key = "org.obsara.security.latest.challenge." + secdomName;

		String value = MiscUtils.timeStamp().hashCode() + "";
		request.getMMSession().setAttribute(key + ".time", new java.util.Date());
		request.getMMSession().setAttribute(key + ".value", value);
		return value;
	}

	public String getCurrentChallenge()throws SecurityException{
		String key = "org.obsara.security.latest.challenge." + secdomName;

		java.util.Date then = (Date) request.getMMSession().getAttribute(key + ".time");
		java.util.Date now = new java.util.Date();

		// Moves the stored creation time forward by loginDuration seconds. With the default of 30,
		// a challenge created at time t is rejected once now is after t + 30 s.
		then.setTime(then.getTime() + loginDuration * 1000L);

		if(now.after(then)) throw new SecurityException("Allowed time for login expired. Retry again");

		return (String)request.getMMSession().getAttribute(key + ".value");
	}

	/**
	 * Updates the field, the session attribute the constructor reads, and the broker context if
	 * one exists, so all three agree.
	 */
	public void setSubdomain(String subdomain){
		this.subdomain = subdomain;
		session.setAttribute(SA_NAME + "domain" + secdomName  + ".subdomain", subdomain);
		if( bcc != null)
			bcc.setProperty("subdomain",subdomain);

	}

	public String getSubdomain(){
		return this.subdomain;
	}

	public String getSecurityDomain(){
		return this.secdomName;
	}

	public RememberUser getRememberUser(){
		return this.remember;
	}

	public ArrayList getActiveUsers(String subDomainName, int from, int amount){
		return secdom.getActiveUserList(subDomainName, from, amount);
	}
	
	public int getActiveUserCount(String subDomainName){
		return secdom.getActiveUserCount(subDomainName);
	}
	

	public SecurityBrokerConfig getSecurityBrokerDefinition(){
		return sbconfig;
	}

	public void setPassword(User user, String pass){
		user.setPassword(pass);
	}

	public User newUser(String name, String password, String email, String fullname, boolean accDsbld){
	   User user = new User();
	   user.setName(name);
	   setPassword(user, password);
	   user.setEmail(email);
	   user.setFullname(fullname);
	   user.setAccountDisabled(accDsbld);
	   return user;
	}

	/**
	 * Returns true only when the broker's authenticateUser returns without throwing; any
	 * exception, whatever its cause, gives false.
	 */
	public boolean authenticateUser(User user, String password, String challenge){
		boolean result = false;
		try{
			sbconfig.broker.authenticateUser(bcc, user, password, challenge);
			result = true;
		}
		catch(Exception ex){}
		return result;
	}

	/**
	 * Checks run in order: a disabled account is denied, the configured root user is granted
	 * everything, IS_LOGGED_IN is granted when the user equals the current user, and otherwise the
	 * user's own checkpoints decide.
	 */
	public boolean hasAuthority(User user, String checkPoint){
		if(user.isAccountDisabled())
			return false;

		if(user.getName().equals(sbconfig.rootUserName))
			return true;
		
		if(checkPoint.equals("IS_LOGGED_IN")){
			User currentUser = getCurrentUser();
			if(currentUser != null && currentUser.equals(user))
				return true;
		}

		if(user.hasCheckPoint(checkPoint))
			return true;

		return false;
	}

	public String getRootUserName(){
		return sbconfig.rootUserName;
	}

	public String getAdminRoleName(){
		return sbconfig.adminRoleName;
	}

	/**
	 * Dropping the request-cached user makes getCurrentUser rebuild it from session and domain
	 * state.
	 */
	public User getCurrentUser(boolean refresh){
		if(refresh)
			 request.removeAttribute(SA_NAME + secdomName);
		return getCurrentUser();
	}

	public User getCurrentUser(){

		String jlo = (String)request.getAttribute(JUSTLOGGEDOUT + secdomName);
		if(jlo != null && jlo.equals("true")) return null;

		// A user already resolved earlier in this request is returned directly.
		User user = (User) request.getAttribute(SA_NAME + secdomName);
		if(user != null) return user;

		boolean restored = false;
		try{
			String ssouser = "";
			// Single-sign-on hand-off: the flag is removed before use so it is consumed once, then
			// the user named by XString.after of the stored value on '/' is logged in and
			// returned.
			boolean firstTime = (String) session.getAttribute("org.obsara.sso.user.firstTime") != null;

			if(firstTime){
				session.removeAttribute("org.obsara.sso.user.firstTime");
				ssouser = (String) session.getAttribute("org.obsara.sso.user");

				user = getUser(XString.after(ssouser,'/'));
				user.setLModified((new Date()).getTime());
				login(user);
				session.setAttribute(SA_NAME + secdomName, user);
				return user;
			}

			// A _sessionid parameter asks the domain to carry a login over from that session to
			// this one. The returned name is split on '~' into subdomain and user name, with ""
			// and the whole name as the respective fallbacks passed to XString.
			String oldsid = request.getPlainParameter("_sessionid");
			if( oldsid != null){
			    String userName = secdom.trustedLogin(oldsid, sessionId);
				subdomain = XString.before(userName, '~', "");

				if(bcc != null)
					bcc.setProperty("subdomain",subdomain);

				userName = XString.after(userName, '~', userName);
				user = getUser(userName);
				user.setLModified((new Date()).getTime());
				session.setAttribute(SA_NAME + secdomName, user);
			}
			

			// The domain's record for this session decides whether anyone is signed in.
			SignedUser su = secdom.getSignedUser(sessionId);

			if(su == null){
				// A session the domain has killed is cleared locally through forcedLogout.
				if(secdom.isKilled(sessionId)){
					forcedLogout();
					return null;
				}

				// With no signed-in record, a remember-me cookie can restore the recent user and
				// subdomain by logging in again. Failures are ignored and leave su null.
				if(remember.isLoggedIn()){
					try{
						if(remember.getRecentUserName() != null){
							user = getUser(remember.getRecentUserName());
							setSubdomain(remember.getRecentSubDomain());
							login(user);
							restored = true;
							su = secdom.getSignedUser(sessionId);
						}
					}
					catch(Exception ex){}
				}
			}

			if(su == null){
				return null;
			}
			else{
				// Reloads the session copy of the User from the broker when the domain's
				// modification stamp is newer than the copy's.
				user = (User) session.getAttribute(SA_NAME + secdomName);
				if(su.lmodified > user.getLModified()){
					user = getUser(user.getName());
					user.setLModified((new Date()).getTime());
					session.setAttribute(SA_NAME + secdomName, user);
				}
				user.setSignInTime(su.getSignInTime());
				user.setLastReferredTime(su.getLastReferredTime());
			}

			// A login restored from the cookie writes the user and subdomain back to the cookie
			// and refreshes it.
			if(restored){
				remember.setUser(user.getName(), subdomain);
				remember.touchCookie();
			}

			// Caches the user for the rest of the request.
			request.setAttribute(SA_NAME + secdomName, user );
			return user;


		}
		catch(Exception e){
			// Any failure during resolution or restoration is treated as no current user.
			return null;
		}
	}

	public SignedUser getSignerUser(){
		return secdom.getSignedUser(sessionId);
	}

	public void login(User user)throws SecurityDomainException{
		login(user, false);
	}

	/**
	 * Registers the session with the domain under the current subdomain before storing anything,
	 * so a SecurityDomainException leaves the session unchanged. Then the refresh id is renewed
	 * and the just-logged-out flag cleared.
	 */
	public void login(User user, boolean multipleLoginAllowed)throws SecurityDomainException{
		secdom.login(subdomain, user.getName(), sessionId, multipleLoginAllowed);

		session.setAttribute(SA_NAME + secdomName, user);
		session.setAttribute("obsara.refresh.id", MiscUtils.timeStamp());

		request.removeAttribute(JUSTLOGGEDOUT + secdomName);
		remember.setUser(user.getName(), subdomain);

	}

	public int registerFailedLoginAttempt(String userName, long suspendPeriod){
		return secdom.failedLoginAttempt(subdomain, userName, suspendPeriod);
	}

	public int flaTries(String userName, long suspendPeriod){
		return secdom.isUserSuspended(subdomain, userName, suspendPeriod);
	}

	/**
	 * Ends the session's sign-in in the domain, then does the same local cleanup as forcedLogout.
	 */
	public void logout(){
		secdom.logout(sessionId);

		session.removeAttribute("obsara.page.table");
		session.removeAttribute(SA_NAME + secdomName);
		request.setAttribute(JUSTLOGGEDOUT + secdomName, "true");
		session.setAttribute("obsara.refresh.id", MiscUtils.timeStamp());

	}

	public void logout(String userName){
		secdom.logoutUser(subdomain, userName);
	}

	/**
	 * Clears the session user and page table and marks the request as just logged out without
	 * notifying the domain. getCurrentUser calls this when the domain has already killed the
	 * session.
	 */
	public void forcedLogout(){
		session.removeAttribute("obsara.page.table");
		session.removeAttribute(SA_NAME + secdomName);
		request.setAttribute(JUSTLOGGEDOUT + secdomName, "true");
		session.setAttribute("obsara.refresh.id", MiscUtils.timeStamp());

	}

	/**
	 * Each broker call from here on first prepares the shared broker context if it is missing.
	 */
	public User getUser(String username)
	throws MissingSecurityEntityException{
		if(bcc == null) prepareBroker();
		return sbconfig.broker.getUser(bcc, username);
	}

	public User getUserByEmail(String email)
	throws MissingSecurityEntityException{
		if(bcc == null) prepareBroker();
		return sbconfig.broker.getUserByEmail(bcc, email);
	}

	public User[] getUsers()
	throws MissingSecurityEntityException{
		if(bcc == null) prepareBroker();
	    return sbconfig.broker.getUsers(bcc);
	}

	public User[] getUsers(int from, int amount, MutableInt nou)
	throws MissingSecurityEntityException{
		if(bcc == null) prepareBroker();
	    return sbconfig.broker.getUsers(bcc, from, amount, nou);
	}

	public User[] searchUsers(String searchCriteria, int from, int amount, MutableInt nou)
	throws MissingSecurityEntityException{
		if(bcc == null) prepareBroker();
	    return sbconfig.broker.searchUsers(bcc, searchCriteria, from, amount, nou);
	}
	/**
	 * The root user may not be disabled. After saving, a disabled user is logged out of the
	 * subdomain and an enabled one is reported to the domain as modified.
	 */
	public void saveUser(User user)
	throws SaveSecurityEntityException{
		if(user.getName().equals(sbconfig.rootUserName)
		&& user.isAccountDisabled())
			throw new SaveSecurityEntityException("Root user cannot be disabled!");
		if(bcc == null) prepareBroker();

		sbconfig.broker.saveUser(bcc,user);
		if(user.isAccountDisabled())
			secdom.logoutUser(subdomain, user.getName());
		else
			secdom.userModified(subdomain, user.getName());
	}

	/**
	 * The root user cannot be deleted; a deleted user is also logged out of the subdomain.
	 */
	public void deleteUser(String userName)
	throws DeleteSecurityEntityException{
		if(userName.equals(sbconfig.rootUserName))
			throw new DeleteSecurityEntityException("Root user cannot be deleted!");
		if(bcc == null) prepareBroker();

		sbconfig.broker.deleteUser(bcc,userName);
		secdom.logoutUser(subdomain, userName);
	}

	public Role getRole(String roleName)
	throws MissingSecurityEntityException{
		if(bcc == null) prepareBroker();
		return sbconfig.broker.getRole(bcc, roleName);
	}

	public Role[] getRoles(){
		if(bcc == null) prepareBroker();
		return sbconfig.broker.getRoles(bcc);
	}

	/**
	 * After saving a role, every user of the subdomain is reported as modified.
	 */
	public void saveRole(Role role)
	throws SaveSecurityEntityException{
		if(bcc == null) prepareBroker();
		sbconfig.broker.saveRole(bcc,role);
		secdom.allUsersModified(subdomain);
	}

	public void deleteRole(String roleName)
	throws DeleteSecurityEntityException{
		if(bcc == null) prepareBroker();
		sbconfig.broker.deleteRole(bcc,roleName);
	}

	public CheckPoint[] getCheckPoints(){
		if(bcc == null) prepareBroker();
		return sbconfig.broker.getCheckPoints(bcc);
	}

	public CheckPoint getCheckPoint(String checkPointName)
	throws MissingSecurityEntityException{
		if(bcc == null) prepareBroker();
		return sbconfig.broker.getCheckPoint(bcc, checkPointName);
	}

	public void saveCheckPoint(CheckPoint checkPoint)
	throws SaveSecurityEntityException{
		if(bcc == null) prepareBroker();
		sbconfig.broker.saveCheckPoint(bcc,checkPoint);
	}

	public void deleteCheckPoint(String checkPointName)
	throws DeleteSecurityEntityException{
		if(bcc == null) prepareBroker();
		sbconfig.broker.deleteCheckPoint(bcc,checkPointName);
	}

	/**
	 * Sets an arbitrary property on the broker context, the same mechanism that carries the
	 * subdomain.
	 */
	public void setVar(String name, String value)
	throws SaveSecurityEntityException{
		if(bcc == null) prepareBroker();
		bcc.setProperty(name, value);
	}
}
