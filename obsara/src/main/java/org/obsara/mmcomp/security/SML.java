/*
 * Implements a small scripting language whose functions manage a single security domain: logging
 * users in and out, creating, updating and removing users, changing or resetting passwords, wiring
 * roles to users and checkpoints to roles, and answering authority queries into symbols.
 * executeFunction maps a numeric function id from the syntax table to one private execute method,
 * casting the untyped parameter array by position. Each execute method returns 0 on success or 8
 * on failure, and on failure it first records a reason through createMessage, which tags the
 * message with the domain name. All methods share the security context, the domain configuration
 * and the current request. Login and user updates rebuild a per-domain session ADOM of user info,
 * and logout removes it.
 */
package org.obsara.mmcomp.security;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.clang.CLException;
import org.obsara.clang.CustomLanguage;
import org.obsara.clang.FunctionSyntax;
import org.obsara.clang.LanguageSyntax;
import org.obsara.clang.ParameterSyntax;
import org.obsara.config.Config;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.Symbol;
import org.obsara.log.Logger;
import org.obsara.security.CheckPoint;
import org.obsara.security.MissingSecurityEntityException;
import org.obsara.security.Role;
import org.obsara.security.SecurityContext;
import org.obsara.security.User;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.SystemConfig;
import org.obsara.servlet.SystemContext;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

/** 
 * Security management language.
 */

public class SML extends CustomLanguage {
	/**
	 * Security context that every execute method reads from and writes to (users, roles,
	 * checkpoints, login state, subdomain).
	 */
	private SecurityContext sctx;
	/**
	 * Configuration of this security domain; the constructor reads its name, and login and
	 * access-URL code read parameters from it.
	 */
	private Config sdconfig=null;
	/**
	 * Function ids shared by the syntax table and the switch in executeFunction; each id must stay
	 * unique, because the switch selects the handler by this number alone.
	 */
	private static final int __LoginUser=1,
	                         __LogoutUser=2,
	                         __CreateUser=3,
	                         __UpdateUser=4,
	                         __RemoveUser=5,
	                         __ChangePassword=6,
	                         __ResetPassword=7,
	                         __AddRoleToUser=8,
	                         __RemoveRoleFromUser=9,
	                         __SetRole=10,
	                         __RemoveRole=11,
	                         __AddCheckPointToRole=12,
	                         __RemoveCheckPointFromRole=13,
	                         __SetCheckPoint=14,
	                         __RemoveCheckPoint=15,
	                         __SetVar=16,
	                         __HasCheckPoint=17,
	                         __HasUserAuthority=18,
	                         __SetSubdomain=19,
							 __GetAccessUrl=20,
							 __SendResetPasswordMail=21;
	
	/**
	 * Declares each function's name and parameter list; the position of every ParameterSyntax is
	 * the index executeFunction casts from parms, e.g. for LoginUser parms[0] is the user name,
	 * parms[1] the password and parms[2] the Boolean multiple-login flag, so reordering here
	 * requires reordering the casts.
	 */
	private static LanguageSyntax lang = new LanguageSyntax(
		"SML",
		new FunctionSyntax[]{
			new FunctionSyntax(__LoginUser,"LoginUser",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"User Name",true),
				new ParameterSyntax(ParameterSyntax.PT_PASSWORD,"Password",false),
				new ParameterSyntax(ParameterSyntax.PT_BOOLEAN,"Multiple Login",false)
			}),
			new FunctionSyntax(__LogoutUser,"LogoutUser",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"User Name",false)
			}),			
			new FunctionSyntax(__CreateUser,"CreateUser",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"User Name",true),
				new ParameterSyntax(ParameterSyntax.PT_PASSWORD,"Password",true),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"Full Name",false),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"E-Posta",false),
				new ParameterSyntax(ParameterSyntax.PT_BOOLEAN,"Disabled",false),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"Attributes",false),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"Pool Variable",false),
			}),
			new FunctionSyntax(__UpdateUser,"UpdateUser",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"User Name",true),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"Full Name",false),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"E-Posta",false),
				new ParameterSyntax(ParameterSyntax.PT_BOOLEAN,"Disabled",false),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"Attributes",false),
			}),
			new FunctionSyntax(__RemoveUser,"RemoveUser",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"User Name",true),
			}),
			new FunctionSyntax(__HasUserAuthority,"HasUserAuthority",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"User Name",true),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"CheckPoint",true),
				new ParameterSyntax(ParameterSyntax.PT_SYMBOL,"Symbol",true)
			}),
			new FunctionSyntax(__ChangePassword,"ChangePassword",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_PASSWORD,"Old Password",true),
				new ParameterSyntax(ParameterSyntax.PT_PASSWORD,"New Password",true),
				new ParameterSyntax(ParameterSyntax.PT_PASSWORD,"New Pass. Again",true)
			}),
			new FunctionSyntax(__ResetPassword,"ResetPassword",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"User Name",true),
				new ParameterSyntax(ParameterSyntax.PT_PASSWORD,"New Password",true),
				new ParameterSyntax(ParameterSyntax.PT_PASSWORD,"New Pass. Again",true)
			}),
			new FunctionSyntax(__AddRoleToUser,"AddRoleToUser",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"User Name",true),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"Role Name",true)
			}),
			new FunctionSyntax(__RemoveRoleFromUser,"RemoveRoleFromUser",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"User Name",true),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"Role Name",true)
			}),
			new FunctionSyntax(__SetRole,"SetRole",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"Role Name",true),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"Role Desc.",false)
			}),
			new FunctionSyntax(__RemoveRole,"RemoveRole",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"Role Name",true)
				
			}),
			new FunctionSyntax(__AddCheckPointToRole,"AddCheckPointToRole",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"Role Name",true),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"CheckPoint Name",true)
			}),
			new FunctionSyntax(__RemoveCheckPointFromRole,"RemoveCheckPointFromRole",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"Role Name",true),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"CheckPoint Name",true)
			}),
			new FunctionSyntax(__SetCheckPoint,"SetCheckPoint",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"CheckPoint Name",true),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"CheckPoint Desc",false),
			}),
			new FunctionSyntax(__RemoveCheckPoint,"RemoveCheckPoint",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"CheckPoint Name",true)
				
			}),
			new FunctionSyntax(__SetSubdomain,"SetSubdomain",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"SubDomain Name",true)
			}),
			new FunctionSyntax(__SetVar,"SetVar",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"Variable Name",true),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"Variable Value",true)
			}),
			new FunctionSyntax(__GetAccessUrl,"GetAccessUrl",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"User Name",true),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"Access Page",true),
				new ParameterSyntax(ParameterSyntax.PT_SYMBOL,"Target Symbol",true),
				new ParameterSyntax(ParameterSyntax.PT_INT,"Count",false),
			}),
			new FunctionSyntax(__SendResetPasswordMail,"SendResetPasswordMail",
			new ParameterSyntax[]{
				new ParameterSyntax(ParameterSyntax.PT_STRING,"User Name",true),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"EMail",true),
				new ParameterSyntax(ParameterSyntax.PT_STRING,"Password Change Page",true),
			})
		});
		
	/**
	 * sdconfig must be non-null, since its name is read immediately to become secdom for all later
	 * messages and ADOM names.
	 */
	public SML(SecurityContext sctx,Config sdconfig,ObsaRaRequest request,Logger parent) {
		super(request,parent);
		this.sdconfig=sdconfig;
		this.sctx=sctx;
		this.request=request;
		this.secdom=sdconfig.getName();
	}

	/**
	 * Domain name taken from sdconfig; it is appended to "mor_security_userinfo_" to name the
	 * session ADOM and is set as the "secdom" value on every message.
	 */
	private String secdom;
		
	/* Creates a message tagged with the security domain */
	public ADOMNode createMessage(String messageId,String[] arguments,Object details) {
		ADOMNode msg=request.createMessage("mor_security",messageId,arguments,details);
		msg.setNodeValue("secdom",secdom);
		return msg;
	}

	/**
	 * Wraps an exception into a request message and adds the same "secdom" value as the other
	 * overload, without using the "mor_security" bundle.
	 */
	public ADOMNode createMessage(Exception exception) {
		ADOMNode msg=request.createMessage(exception);
		msg.setNodeValue("secdom",secdom);
		return msg;
	}

	/**
	 * Dispatches by funcid and returns the handler's code (0 or 8); an id with no case leaves
	 * result at 0. Any exception, including a ClassCastException from a parameter of the wrong
	 * type, is rethrown wrapped in CLException.
	 */
	public int executeFunction(int funcid,Object[] parms) throws CLException {
		int result=0;
		try {
			switch(funcid) {
			case __LoginUser:
				result=executeLoginUser((String)parms[0],(String)parms[1],(Boolean)parms[2]);break;
			case __LogoutUser:
				result=executeLogoutUser((String)parms[0]);break;				
			case __CreateUser:
				result=executeCreateUser((String)parms[0],(String)parms[1],(String)parms[2],(String)parms[3],(Boolean)parms[4],(String)parms[5],(String)parms[6]);break;
			case __UpdateUser:
				result=executeUpdateUser((String)parms[0],(String)parms[1],(String)parms[2],(Boolean)parms[3],(String)parms[4]);break;
			case __RemoveUser:
				result=executeRemoveUser((String)parms[0]);break;
			case __ChangePassword:
				result=executeChangePassword((String)parms[0],(String)parms[1],(String)parms[2]);break;
			case __ResetPassword:
				result=executeResetPassword((String)parms[0],(String)parms[1],(String)parms[2]);break;
			case __AddRoleToUser:
				result=executeAddRoleToUser((String)parms[0],(String)parms[1]);break;
			case __RemoveRoleFromUser:
				result=executeRemoveRoleFromUser((String)parms[0],(String)parms[1]);break;
			case __SetRole:
				result=executeSetRole((String)parms[0],(String)parms[1]);break;
			case __RemoveRole:
				result=executeRemoveRole((String)parms[0]);break;
			case __AddCheckPointToRole:
				result=executeAddCheckPointToRole((String)parms[0],(String)parms[1]);break;
			case __RemoveCheckPointFromRole:
				result=executeRemoveCheckPointFromRole((String)parms[0],(String)parms[1]);break;
			case __SetCheckPoint:
				result=executeSetCheckPoint((String)parms[0],(String)parms[1]);break;
			case __RemoveCheckPoint:
				result=executeRemoveCheckPoint((String)parms[0]);break;
			case __SetVar:
				result=executeSetVar((String)parms[0],(String)parms[1]);break;
			case __HasCheckPoint:
				result=executeHasCheckPoint((String)parms[0],(String)parms[1],(String)parms[2]);break;
			case __HasUserAuthority:
				result=executeHasUserAuthority((String)parms[0],(String)parms[1],(Symbol)parms[2]);break;
			case __SetSubdomain:
				result=executeSetSubdomain((String)parms[0]);break;
			case __GetAccessUrl:
				result=executeGetAccessUrl((String)parms[0],(String)parms[1],(Symbol)parms[2],(String)parms[3]);break;
			case __SendResetPasswordMail:
				result=executeSendResetPasswordMail((String)parms[0],(String)parms[1],(String)parms[2]);break;
			}
		} catch(Exception e) {
			throw new CLException(e);
		}
		return result;
	}

	public LanguageSyntax getSyntax() {
		return lang;
	}

	/**
	 * Accepts only lowercase hex digits; uppercase letters fail, and an empty string passes
	 * because the loop never runs.
	 */
	private boolean allhex(String str) {
		for(int i=0; i<str.length(); ++i) {
			if("0123456789abcdef".indexOf(str.charAt(i))==-1)
				return false;
		}
		return true;
	}
	
	/**
	 * A password that is exactly 32 lowercase hex characters is treated as already encoded and is
	 * never encrypted again by the methods below; for example, a 32-character value containing 'F'
	 * fails and is encrypted like plain text.
	 */
	private boolean isMD5Password(String password) {
	    return (password.length()==32) && allhex(password);
	}
	
	/**
	 * Logs in a user after checks made in this order: existence, disabled flag, suspension from
	 * failed attempts, then password. Returns 8 with a message at the first failed check,
	 * otherwise logs in and builds the user-info session ADOM.
	 */
	private int executeLoginUser(String username,String password,Boolean multLogin) throws Exception {
		// A null password skips the authentication block, so the user is logged in after only the
		// existence, disabled and suspension checks.
		boolean pass_optional=(password==null);
		User user=null;
		try {
			user=sctx.getUser(username);
			if(user.isAccountDisabled()) {
				if(logger.LEVEL1) logger.printres("USER_ACCOUNT_DISABLED_LOG",username);
				createMessage("USER_ACCOUNT_DISABLED",new String[]{username},null);
				return 8;
			}
			if(logger.LEVEL2) logger.printres("USER_ID_VALID_LOG",username);
			// Suspension window in minutes. With 5, the span passed to sctx is 5*1000*60 = 300000
			// ms; the long cast keeps the product from overflowing int, which would happen above
			// 35791 minutes.
			int suspendPeriod=sdconfig.getParameter("fla.suspend").resolve(request).intValue(5);	//5 minutes
			int maxtry=sdconfig.getParameter("fla.maxtry").resolve(request).intValue(3);			//3 tries
			int flatries=0;
			// A maxtry of 0 or less turns the failed-attempt logic off entirely: no count is read,
			// none is registered, and flatries stays 0.
			if(maxtry>0)
				flatries=sctx.flaTries(username,(long)suspendPeriod*1000*60);
			if(maxtry>0 && flatries>=maxtry) {	//user has surpassed number of tries for now
				createMessage("USER_SUSPENDED",new String[]{""+suspendPeriod},null);
				request.getVPool().put("user_suspended","true");
				return 8;
			}
			// A password in the 32-hex form is checked against the session's current challenge; if
			// reading that challenge throws, login fails with ALLOWED_TIME_EXPIRED. A plain
			// password is authenticated with a null challenge.
			if(!pass_optional) {
				String oldpass_cha=null;
				try {
					if(isMD5Password(password))
						oldpass_cha=sctx.getCurrentChallenge();
				} catch(Exception se) {
					createMessage("ALLOWED_TIME_EXPIRED",null,null);
					return 8;
				}
				if(!sctx.authenticateUser(user,password,oldpass_cha)) {
					if(maxtry>0) {
						// The count returned after registering this failure replaces the earlier
						// one. With maxtry 3, a returned 3 suspends the user here.
						flatries=sctx.registerFailedLoginAttempt(username,(long)suspendPeriod*1000*60);
						if(flatries>=maxtry) {
							createMessage("USER_SUSPENDED",new String[]{""+suspendPeriod},null);
							request.getVPool().put("user_suspended","true");
							return 8;
						}
					}
					// Warns when one more failure would suspend the user. With maxtry 3 and a
					// returned count of 2, the check at the suspension step is false, but 2+1>=3
					// holds, so this branch sets last_try_before_suspension and returns 8.
					if(maxtry>0 && flatries+1>=maxtry) {
						createMessage("LAST_TRY_BEFORE_SUSPENSION",null,null);
						request.getVPool().put("last_try_before_suspension","true");
						if(logger.LEVEL1) logger.printres("PASSWORD_WRONG_BEFORE_SUSPENSION_LOG",username);
						return 8;
					}
					if(logger.LEVEL1) logger.printres("PASSWORD_WRONG_LOG",username);
					createMessage("WRONG_PASSWORD",new String[]{username},null);
					return 8;
				}
				if(logger.LEVEL2) logger.printres("USER_AUTHENTICATED_LOG",username);
			}
		} catch(MissingSecurityEntityException fe) {
			if(logger.LEVEL1) logger.printres("USER_ID_INVALID_LOG",username);
			createMessage("USER_NOT_FOUND",new String[]{username},null);
			return 8;
		}
		// A null multiple-login flag defaults to true. Login happens only after every check above
		// has passed.
		sctx.login(user,(multLogin!=null ? multLogin : true));
		sctx.getRememberUser().login();

		if(logger.LEVEL2) logger.printres("USER_LOGGEDIN_LOG",username);
		// The session ADOM name is per domain, so several security domains can hold user info in
		// one session; logout removes the same name.
		String adomName="mor_security_userinfo_" + secdom;
		ADOM uinfo=request.newSessionADOM(adomName);
		uinfo.setResBundleName("mor_security");
		Utils.populateUserInfo(uinfo,user,true);
		if(logger.LEVEL2) logger.printres("USERINFO_ADOM_CREATED_LOG",adomName);

		return 0;
	}

	/**
	 * With a name, only that user is logged out and the session ADOM is left in place. Without a
	 * name, the current user (if any) is recorded in the remember-user store before logout, and
	 * the session ADOM is removed even when no user was logged in.
	 */
	private int executeLogoutUser(String userName) throws Exception {
		if(userName!=null) {
			sctx.logout(userName);
		} else {	
			User user=sctx.getCurrentUser();
			if(user!=null) {
				sctx.getRememberUser().setUser(user.getName(),sctx.getSubdomain());
				sctx.logout();
				sctx.getRememberUser().logout();
			}
			
			request.removeSessionADOM("mor_security_userinfo_" + secdom);
			if(logger.LEVEL2) logger.printres("USERINFO_ADOM_REMOVED_LOG","mor_security_userinfo_" + secdom);		
		}

		return 0;
	}
	
	/**
	 * Splits the string into items at ';' and each item around '=' into an attribute name and
	 * value; for example, "dept=IT;level=2" gives two attributes set on the user object, which the
	 * caller then saves.
	 */
	private static void parseUserAttributes(String s,User user) {
		StringParser sp=new StringParser(s,';');
		while(!sp.eos()) {
			String def=sp.nextItem();
			String n=XString.before(def,'=',"");
			String v=XString.after(def,'=',"");
			user.setAttribute(n,v);
		}
	}
	/**
	 * Every character must appear in validChars, so "john.doe@x-y" passes and "john doe" fails on
	 * the space. An empty name passes because the loop never runs.
	 */
	private boolean isValidUserName(String name) {
        for(int i=0; i < name.length(); i++) {
            if(validChars.indexOf(name.charAt(i))==-1) {
                return false;
            }
        }
        return true;
	}
    /**
     * Allowed user-name characters: ASCII letters, digits, underscore, dot, '@' and hyphen.
     */
    private static final String validChars="qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM_0123456789.@-";

	/**
	 * Validates in a fixed order (name not taken, name characters, e-mail not taken, no space in
	 * password), encrypts the password unless it is already in the 32-hex form, then creates and
	 * saves the user.
	 */
	private int executeCreateUser(String username,String password,String fullname,String email,Boolean disabled,String attrs,String poolvar) throws Exception {
 		User user=null;
 		// A successful lookup means the name is taken. Any exception from getUser, not only a
 		// missing-user one, is treated as "name free".
 		try {
			user = sctx.getUser(username);
			createMessage("USER_ALREADY_EXISTS",new String[]{username},null);
			return 8;
		} catch(Exception ignored) {
		}
		if(!isValidUserName(username)) {
			createMessage("INVALID_USERNAME",new String[]{username},null);
			return 8;
		}
		// An e-mail is checked for uniqueness only when given; a successful lookup by e-mail
		// rejects the new user.
		if(email!=null && email.length()>0) {
	 		try {
				user = sctx.getUserByEmail(email);
				createMessage("EMAIL_ALREADY_EXISTS",new String[]{email},null);
				return 8;
			} catch(Exception ignored) {
			}
		}
		// The space check runs on the raw value, before any encryption.
		if(password.indexOf(' ')>-1) {
			createMessage("INVALID_PASSWORD",null,null);
			return 8;
		}
		String challenge=SystemConfig.systemChallenge();
		if(!isMD5Password(password)) {
			password=SystemContext.encryptor().oneWayEncrypt(password,challenge);
		}
		user=sctx.newUser(username,password,email,fullname,disabled);
		if(attrs!=null && attrs.length()>0) parseUserAttributes(attrs,user);
		sctx.saveUser(user);
		
		// When a pool variable name is given, the new user's id is put there, which is how a
		// script learns the id.
		if(poolvar!=null && poolvar.length()>0)
			request.getVPool().put(poolvar,user.getId());

		return 0;
	}

	/**
	 * Changes only the fields supplied: an empty full name or e-mail, a null disabled flag and
	 * empty attributes leave those values unchanged.
	 */
	private int executeUpdateUser(String username,String fullname,String email,Boolean disabled,String attrs) throws Exception {
		User user=null;
		try {
			user = sctx.getUser(username);
		} catch(Exception e) {
			createMessage("USER_NOT_FOUND",new String[]{username},e);
			return 8;
		}
		if(fullname!=null && fullname.length()>0)
			user.setFullname(fullname);
		if(email!=null && email.length()>0) {
			// An e-mail already owned by a different user is rejected. If getUserByEmail throws,
			// no user owns it and the new e-mail is accepted.
			try {
				User userx = sctx.getUserByEmail(email);
				if(email.trim().length()>0 && !user.getName().equals(userx.getName())) {
					createMessage("EMAIL_ALREADY_EXISTS",new String[]{email},null);
					return 8;
				}
			} catch(Exception ignored) {
			}
			user.setEmail(email);
		}
		if(disabled!=null)
			user.setAccountDisabled(disabled);
		if(attrs!=null && attrs.length()>0) parseUserAttributes(attrs,user);
		sctx.saveUser(user);
		
		// When the edited user is the logged-in one, the user is loaded again after the save and
		// the session ADOM is rebuilt from it, so the stored user info matches the saved record.
		User currentUser=sctx.getCurrentUser();
		if(currentUser!=null && user.getName().equals(currentUser.getName())) {
			currentUser=sctx.getCurrentUser(true);
			String adomName="mor_security_userinfo_" + secdom;
			ADOM uinfo=request.newSessionADOM(adomName);
			uinfo.setResBundleName("mor_security");
			user=sctx.getUser(user.getName());
			Utils.populateUserInfo(uinfo,user,true);
			if(logger.LEVEL2) logger.printres("USERINFO_ADOM_REFRESHED_LOG",adomName);
		}

		return 0;
	}
	
	/**
	 * The lookup only serves to report USER_NOT_FOUND before deleting by name.
	 */
	private int executeRemoveUser(String username) throws Exception {
		User user=null;
		try {
			user = sctx.getUser(username);
		} catch(Exception e) {
			createMessage("USER_NOT_FOUND",new String[]{username},e);
			return 8;
		}
		sctx.deleteUser(username);

		return 0;
	}

	/**
	 * Works on the logged-in user only. The old password is authenticated the same way as in
	 * login, including the challenge lookup for a 32-hex value.
	 */
	private int executeChangePassword(String password,String newpassword,String newpasswordagain) throws Exception {
		User user = sctx.getCurrentUser();
		if(user==null) {
			createMessage("NO_CURRENT_USER",null,null);
			return 8;
		}

		String oldpass_cha=null;
		try {
			if(isMD5Password(password))
				oldpass_cha=sctx.getCurrentChallenge();
		} catch(Exception se) {
			createMessage("ALLOWED_TIME_EXPIRED",null,null);
			return 8;
		}
		if(!sctx.authenticateUser(user,password,oldpass_cha)) {
			createMessage("OLD_PASSWORD_WRONG",new String[]{user.getName()},null);
			return 8;
		}

		// Each new value not already in the 32-hex form is encrypted first, so the match is tested
		// on the values that would be stored.
		String challenge=SystemConfig.systemChallenge();
		if(!isMD5Password(newpassword)) 
			newpassword=SystemContext.encryptor().oneWayEncrypt(newpassword,challenge);
		if(!isMD5Password(newpasswordagain))
			newpasswordagain=SystemContext.encryptor().oneWayEncrypt(newpasswordagain,challenge);
		if(!newpassword.equals(newpasswordagain)) {
			createMessage("NEW_PASSWORDS_NOT_MATCHED",new String[]{"ChangePassword()"},null);
			return 8;
		}
		user.setPassword(newpassword);
		sctx.saveUser(user);
		
		return 0;
	}

	/**
	 * Sets a user's password without the old one. The raw values must match first, and they are
	 * compared again after encryption.
	 */
	private int executeResetPassword(String username,String newpassword,String newpasswordagain) throws Exception {
		if(!newpassword.equals(newpasswordagain)) {
			createMessage("NEW_PASSWORDS_NOT_MATCHED",new String[]{"ResetPassword()"},null);
			return 8;
		}
		
		User user=null;
		
		// an empty username falls back to the temporarily logged-in user of the session
		if(username.trim().length()==0) {
			username=(String)request.getSession().getAttribute("temporary.loggedin");
			request.getSession().removeAttribute("temporary.loggedin");
			if(username==null || username.trim().length()==0)
				return 0;
		}
		
		User currentUser=sctx.getCurrentUser();
		// The root user's password can be reset only while root is the logged-in user; anyone
		// else, or no user at all, gets CANNOT_CHANGE_ROOT_PASSWORD.
		if(username.equals(sctx.getRootUserName()) && (currentUser==null || !currentUser.getName().equals(username))) {
				createMessage("CANNOT_CHANGE_ROOT_PASSWORD",null,null); 
				return 8;
		}
		try {
			user = sctx.getUser(username);
		} catch(Exception e) {
			createMessage("USER_NOT_FOUND",new String[]{username},e);
			return 8;
		}
		String challenge=SystemConfig.systemChallenge();
		if(!isMD5Password(newpassword)) 
			newpassword=SystemContext.encryptor().oneWayEncrypt(newpassword,challenge);
		if(!isMD5Password(newpasswordagain))
			newpasswordagain=SystemContext.encryptor().oneWayEncrypt(newpasswordagain,challenge);
		if(!newpassword.equals(newpasswordagain)) {
			createMessage("NEW_PASSWORDS_NOT_MATCHED",new String[]{"ResetPassword()"},null);
			return 8;
		}
		user.setPassword(newpassword);
		sctx.saveUser(user);

		return 0;
	}

	/**
	 * Both the user and the role must already exist; each missing one is reported separately
	 * before the role is added and the user saved.
	 */
	private int executeAddRoleToUser(String username,String rolename) throws Exception {
		User user=null;
		try {
			user = sctx.getUser(username);
		} catch(Exception e) {
			createMessage("USER_NOT_FOUND",new String[]{username},e);
			return 8;
		}
		Role role=null;
		try {
			role = sctx.getRole(rolename);
		} catch(Exception e) {
			createMessage("ROLE_NOT_FOUND",new String[]{rolename},e);
			return 8;
		}
		user.addRole(role);
		sctx.saveUser(user);
		
		return 0;
	}

	private int executeRemoveRoleFromUser(String username,String rolename) throws Exception {
		User user=null;
		try {
			user = sctx.getUser(username);
		} catch(Exception e) {
			createMessage("USER_NOT_FOUND",new String[]{username},e);
			return 8;
		}
		// Any failure in finding the role, removing it or saving is swallowed, so this function
		// returns 0 even when the role does not exist.
		try {
			Role role=sctx.getRole(rolename);
			user.removeRole(role);
			sctx.saveUser(user);
		} catch(Exception ignored) {
		}
		
		return 0;
	}
	
	/**
	 * Stores the check result as the string "true" or "false" in the symbol whose name is
	 * symbol.toString(), for the calling script to read.
	 */
	private int executeHasUserAuthority(String username,String cpname,Symbol symbol) throws Exception {
		User user=null;
		try {
			user = sctx.getUser(username);
		} catch(Exception e) {
			createMessage("USER_NOT_FOUND",new String[]{username},e);
			return 8;
		}
		boolean auth=sctx.hasAuthority(user,cpname);
		MMSymbolResolver mmsr=request.getSymbolResolver();
		mmsr.setValue(symbol.toString(),""+auth);
		if(logger.LEVEL3) logger.printres("SYMBOL_IS_SET_TO",symbol.toString(),auth+"");
		
		return 0;
	}

	/**
	 * The fourth argument makes the URL temporary only when it equals "true", ignoring case; null
	 * or any other text gives a permanent one. The URL is written into the target symbol.
	 */
	private int executeGetAccessUrl(String username,String accessPage,Symbol symbol,String temporary) throws Exception {
		User user=null;
		try {
			user = sctx.getUser(username);
		} catch(Exception e) {
			createMessage("USER_NOT_FOUND",new String[]{username},e);
			return 8;
		}
		
		String subdomain=sctx.getSubdomain();
		boolean temp=temporary!=null ? temporary.equalsIgnoreCase("true") : false;
		// The key for building the access URL comes from the domain parameter fpmail.enckey.
		String enckey=sdconfig.getParameter("fpmail.enckey").stringValue("");
		
		String url=Utils.getAccessUrl(request,secdom,user,subdomain,accessPage,enckey,temp);
		MMSymbolResolver mmsr=request.getSymbolResolver();
		mmsr.setValue(symbol.toString(),url);
		if(logger.LEVEL3) logger.printres("SYMBOL_IS_SET_TO",symbol.toString(),url);
		
		return 0;
	}

	/**
	 * With an empty e-mail the user is found by name and the stored e-mail is used, failing if
	 * none is stored. With an e-mail given, the user is found by that e-mail and the name argument
	 * is not used.
	 */
	private int executeSendResetPasswordMail(String username,String email,String resetPage) throws Exception {
		User user=null;
		if(email.length()<=0) {
			try {
				user = sctx.getUser(username);
				email=user.getEmail();
				if(email==null || email.length()==0) {
					createMessage("NO_EMAIL_DEFINED",new String[]{username},null);
					return 8;
				}
			} catch(Exception e) {
				createMessage("NO_SUCH_USER",new String[]{username},e);
				return 8;
			}
		} else {
			try {
				user = sctx.getUserByEmail(email);
			} catch(Exception e) {
				createMessage("NO_SUCH_USER",new String[]{email},e);
				return 8;
			}
		}
		
		String subdomain=sctx.getSubdomain();
		// Reset links are always built as temporary URLs, unlike GetAccessUrl, where the caller
		// chooses.
		boolean temp=true;
		String enckey=sdconfig.getParameter("fpmail.enckey").stringValue("");
		
		String url=Utils.getAccessUrl(request,secdom,user,subdomain,resetPage,enckey,temp);
		ForgotPassword.sendMessage(request,sdconfig,email,url);

		return 0;
	}
	
	
	/**
	 * Same check as HasUserAuthority, but the symbol name arrives as a plain string and nothing is
	 * logged.
	 */
	private int executeHasCheckPoint(String username,String cpname,String symbol) throws Exception {
		User user=null;
		try {
			user = sctx.getUser(username);
		} catch(Exception e) {
			createMessage("USER_NOT_FOUND",new String[]{username},e);
			return 8;
		}
		boolean auth=sctx.hasAuthority(user,cpname);
		request.getSymbolResolver().setValue(symbol,""+auth);

		return 0;
	}
	/**
	 * Creates or updates a role: if the lookup throws, a new role is built with the given
	 * description; otherwise the existing role's description is replaced. It is saved either way.
	 */
	private int executeSetRole(String rolename,String roledesc) throws Exception {
		Role role=null;
		try {
			role=sctx.getRole(rolename);
			role.setDescription(roledesc);
		} catch(Exception e) {
			role=new Role(rolename,roledesc);
		}
		sctx.saveRole(role);
		
		return 0;
	}
	/**
	 * Deletes by name without checking first, so any failure comes from the context and reaches
	 * the caller wrapped in CLException.
	 */
	private int executeRemoveRole(String rolename) throws Exception {
		sctx.deleteRole(rolename);

		return 0;
	}
	/**
	 * Both the role and the checkpoint must already exist; only the role is saved after the link
	 * is added.
	 */
	private int executeAddCheckPointToRole(String rolename,String cpname) throws Exception {
		Role role=null;
		try {
			role=sctx.getRole(rolename);
		} catch(Exception e) {
			createMessage("ROLE_NOT_FOUND",new String[]{rolename},e);
			return 8;
		}
		CheckPoint cp=null;
		try {
			cp=sctx.getCheckPoint(cpname);
		} catch(Exception e) {
			createMessage("CHECKPOINT_MISSING",new String[]{cpname},e);
			return 8;
		}
		role.addCheckPoint(cp);	
		sctx.saveRole(role);
		
		return 0;
	}
	/**
	 * Mirrors AddCheckPointToRole: both must exist, and the role is saved after the link is
	 * removed.
	 */
	private int executeRemoveCheckPointFromRole(String rolename,String cpname) throws Exception {
		Role role=null;
		try {
			role=sctx.getRole(rolename);
		} catch(Exception e) {
			createMessage("ROLE_NOT_FOUND",new String[]{rolename},e);
			return 8;
		}
		CheckPoint cp=null;
		try {
			cp=sctx.getCheckPoint(cpname);
		} catch(Exception e) {
			createMessage("CHECKPOINT_MISSING",new String[]{cpname},e);
			return 8;
		}
		role.removeCheckPoint(cp);	
		sctx.saveRole(role);

		return 0;
	}
	/**
	 * Creates or updates a checkpoint: a failed lookup creates a new one with the description,
	 * otherwise the existing description is replaced before saving.
	 */
	private int executeSetCheckPoint(String cpname,String cpdesc) throws Exception {
		CheckPoint cp=null;
		try {
			cp=sctx.getCheckPoint(cpname);
			cp.setDescription(cpdesc);
		} catch(Exception e) {
			cp=new CheckPoint(cpname,cpdesc);
		}
		sctx.saveCheckPoint(cp);	

		return 0;
	}
	
	private int executeRemoveCheckPoint(String cpname) throws Exception {
		sctx.deleteCheckPoint(cpname);
		return 0;
	}

	/**
	 * Passes the name and value straight to the security context.
	 */
	private int executeSetVar(String name,String value) throws Exception {
		sctx.setVar(name,value);
		return 0;
	}
	/**
	 * Sets the subdomain on the security context; GetAccessUrl and SendResetPasswordMail read it
	 * when building URLs, and logout records it with the remembered user.
	 */
	private int executeSetSubdomain(String subdomain) throws Exception {
		sctx.setSubdomain(subdomain);
		return 0;
	}
	
	public static void main(String args[]) throws Exception {
	}
}
