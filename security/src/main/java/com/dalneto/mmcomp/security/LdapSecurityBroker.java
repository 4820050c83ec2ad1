package com.dalneto.mmcomp.security;

import com.dalneto.mmas.LicenceManager;

import java.security.Security;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.exception.ObsaRaException;
import org.obsara.log.Logger;
import org.obsara.mmcomp.security.ReldbSecurityBroker;
import org.obsara.security.AuthenticationException;
import org.obsara.security.CheckPoint;
import org.obsara.security.DeleteSecurityEntityException;
import org.obsara.security.MissingSecurityEntityException;
import org.obsara.security.Role;
import org.obsara.security.SaveSecurityEntityException;
import org.obsara.security.User;
import org.obsara.security.broker.BrokerCommunicationContext;
import org.obsara.security.broker.SecurityBroker;
import org.obsara.security.broker.SecurityBrokerConfig;
import org.obsara.security.broker.SecurityBrokerException;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.SystemContext;
import org.obsara.util.MutableInt;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class LdapSecurityBroker implements SecurityBroker {

	protected Properties properties = null;
	protected Hashtable env = null;
	protected SearchControls userSearchControls = new SearchControls();
	protected SearchControls groupSearchControls = new SearchControls();

	protected ConfigParameter searchBase = null;
	protected String securityPrincipalPattern = null;

	private SecurityBroker dbBroker = null;
	private SecurityBrokerConfig config = null;
	private Logger logger;
	private ArrayList attrNames = new ArrayList();
	private ArrayList attrLabels = new ArrayList();
	private boolean searching = false;

	public void init(ObsaRaRequest request, SecurityBrokerConfig config) throws SecurityBrokerException {
		// Check license
		if (!LicenceManager.getInstance().isLicenceValid("mor.Security.Extra", request))
			throw new SecurityBrokerException("NO_LICENCE_AVAILABLE", new String[] { "mor.Security.Extra" }, null);

		this.config = config;
		boolean _useDbBroker = false;
		try {
			String conn = config.getParameter("conn").stringValue(null);
			if (conn != null)
				_useDbBroker = true;
		} catch (ConfigParameterException cpe) {}
		if (_useDbBroker) {
			try {
				dbBroker = (SecurityBroker)Class.forName(ReldbSecurityBroker.class.getName()).newInstance();
			} catch(Exception e) { throw new SecurityBrokerException(e); }
			dbBroker.init(request, this.config);
		}
		try {
			logger = config.getLogDefinition().getLogger(null, "Ldap Security Broker");
			if (logger.LEVEL1) logger.print("Debug is on");
			if (logger.LEVEL2) logger.print("in init() ...");
			env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, config.getParameter("INITIAL_CONTEXT_FACTORY").resolve(request).stringValue());
			env.put("java.naming.factory.control", "com.sun.jndi.ldap.ControlFactory");
			env.put("java.naming.factory.state", "PersonStateFactory");
			env.put("java.naming.factory.object", "PersonObjectFactory");
			String providerUrl = config.getParameter("PROVIDER_URL").resolve(request).stringValue(null);
			if (providerUrl != null) env.put(Context.PROVIDER_URL, providerUrl);
			String authMode = config.getParameter("SECURITY_AUTHENTICATION").resolve(request).stringValue();
			env.put(Context.SECURITY_AUTHENTICATION, authMode);
			String sPrincipal = config.getParameter("SECURITY_PRINCIPAL").resolve(request).stringValue("");
			env.put(Context.SECURITY_PRINCIPAL, sPrincipal);
			String sCredential = config.getParameter("SECURITY_CREDENTIALS").resolve(request).passwordValue("");
			env.put(Context.SECURITY_CREDENTIALS, sCredential);
			String sProtocol = config.getParameter("SECURITY_PROTOCOL").resolve(request).stringValue(null);
			if (sProtocol != null) env.put(Context.SECURITY_PROTOCOL, sProtocol);
			env.put("com.sun.jndi.ldap.connect.pool", "true");
			env.put(Context.REFERRAL, "follow");
			if (authMode.equals("GSSAPI")){
				Security.setProperty("login.config.url.1", "file:"+ request.getRealFile("WEB-INF/login.conf").getAbsolutePath());
				System.setProperty("sun.security.krb5.debug", "false");
				System.setProperty("java.security.krb5.conf", request.getRealFile("WEB-INF/krb5.conf").getAbsolutePath());
				System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
				String javaVersion = System.getProperty("java.version");
				if (javaVersion == null || javaVersion.startsWith("1.4")) System.setProperty("os.name", "Windows 2000");
			}
			if (logger.LEVEL2) logger.print("context acquired ...");
			if (authMode.equals("GSSAPI")) {
				LdapKerbService kbsvc = new LdapKerbService();
				kbsvc.login();
			}
			userSearchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			groupSearchControls.setReturningAttributes(new String[] {"member"});
			groupSearchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			searchBase = config.getParameter("SEARCH_BASE");
			securityPrincipalPattern = "";
			int pos = sPrincipal.indexOf('@');
			if (pos > -1)
				securityPrincipalPattern = sPrincipal.substring(pos);
			else {
				pos = sPrincipal.indexOf("=");
				if (pos > -1) securityPrincipalPattern = sPrincipal.substring(0, pos+1);
				else {
					pos = sPrincipal.indexOf('\\');
					if (pos > -1) securityPrincipalPattern = sPrincipal.substring(0, pos + 1);
				}
			}
			if (logger.LEVEL2) logger.print("in init() ...");
			if (logger.LEVEL3) logger.print("securityPrincialPattern : "+ securityPrincipalPattern);
		} catch(Exception e) {
			SystemContext.logger().print("Cannot get InitialDirContext.");
			e.printStackTrace();
			throw new SecurityBrokerException(e);
		}
	}

	public BrokerCommunicationContext prepare(ObsaRaRequest request) throws SecurityBrokerException {
		try {
			if (!LicenceManager.getInstance().isLicenceValid("mor.Security.Extra", request))
				throw new ObsaRaException("NO_LICENCE_AVAILABLE", new String[]
					{ "mor.Security.Extra" }, null);

			LdapPreparedContext context = new LdapPreparedContext();
			context.logger = logger;
			request.registerClosable(context);
			context.request = request;
			if (dbBroker != null)
				context.dbContext = dbBroker.prepare(request);
			context.dirContext = new InitialDirContext(env);
			if (logger.LEVEL1)
				logger.print("New Connection Established ...");
			return context;
		} catch(Exception e) { throw new SecurityBrokerException(e); }
	}

	public User getUser(BrokerCommunicationContext coCtx, String name) throws MissingSecurityEntityException {
		LdapPreparedContext context = (LdapPreparedContext)coCtx;
		User user = null;
		try {
			User[] users = findUsers(coCtx, name, true, 1, 1, null);
			if (users.length > 0) {
				user = users[0];
				if (dbBroker != null)
					try {
						((ReldbSecurityBroker)dbBroker).fillRolesOfUser(context.dbContext, user);
					} catch(Exception e) {
						throw new MissingSecurityEntityException(e);
					}
			} else {
				if (dbBroker == null) {
					throw new MissingSecurityEntityException("User " + name + " not found.");
				} else {
					user = dbBroker.getUser(context.dbContext, name);
				}
			}
		} catch(MissingSecurityEntityException msee) {
			throw msee;
		} catch(Exception e) {
			e.printStackTrace();
			throw new MissingSecurityEntityException(e);
		}
		return user;
	}

	public User getUserByEmail(BrokerCommunicationContext coCtx, String email)
			throws MissingSecurityEntityException {
		LdapPreparedContext context = (LdapPreparedContext)coCtx;
		User user = null;
		try {
			User[] users = findUsers(coCtx, "* " + email, true, 1, 1, null);
			if (users.length > 0) {
				user = users[0];
				try {
					if (dbBroker != null) {
						((ReldbSecurityBroker)dbBroker).fillRolesOfUser(context.dbContext, user);
					}
				} catch (Exception e) {
					throw new MissingSecurityEntityException(e);
				}
			} else if (dbBroker == null) {
				throw new MissingSecurityEntityException("User with Email" + email + " not found.");
			} else {
				// Search Emails on DB
				user = dbBroker.getUserByEmail(context.dbContext, email);
			}
		} catch (MissingSecurityEntityException mse) {
			throw mse;
		} catch(Exception e) {
			e.printStackTrace();
			throw new MissingSecurityEntityException(e);
		}
		return user;
	}

	public void deleteUser(BrokerCommunicationContext context, String name)
			throws DeleteSecurityEntityException {
		if (dbBroker != null) {
			LdapPreparedContext ctx = (LdapPreparedContext)context;
			dbBroker.deleteUser(ctx.dbContext, name);
		}
	}

	public void saveUser(BrokerCommunicationContext coCtx, User user)
			throws SaveSecurityEntityException {
		LdapPreparedContext context = (LdapPreparedContext)coCtx;
		if (!user.isExternal()) {
			if (dbBroker != null) {
				dbBroker.saveUser(context.dbContext, user);
			}
		} else {
			try {
				if (dbBroker != null) {
					((ReldbSecurityBroker)dbBroker).saveRolesOfUser(context.dbContext, user);
				}
			} catch (SaveSecurityEntityException e) {
				throw e;
			} catch(Exception e) {
				throw new SaveSecurityEntityException(e);
			}
		}
	}

	public User[] getUsers(BrokerCommunicationContext coCtx) throws MissingSecurityEntityException {
		LdapPreparedContext context = (LdapPreparedContext)coCtx;
		User[] users = null;
		try {
			users = findUsers(coCtx, "*", false, 1, 99999, new MutableInt(0));
		} catch (MissingSecurityEntityException mse) {
			throw mse;
		} catch(Exception e) {
			e.printStackTrace();
			throw new MissingSecurityEntityException(e);
		}
		User[] dbUsers;
		if (dbBroker != null) {
			dbUsers = dbBroker.getUsers(context.dbContext);
		} else {
			dbUsers = new User[0];
		}
		int ldapSize = users.length;
		int dbSize = dbUsers.length;
		User[] result = new User[ldapSize + dbSize];
		int ind = 0;
		for (int i = 0; i < ldapSize; ++i) {
			result[ind++] = users[i];
		}
		for (int i = 0; i < dbSize; ++i) {
			result[ind++] = dbUsers[i];
		}
		return result;
	}

	public User[] getUsers(BrokerCommunicationContext coCtx, int begin, int count, MutableInt totalCount)
			throws MissingSecurityEntityException {
		if (!searching) coCtx.setProperty("username", "");
		LdapPreparedContext context = (LdapPreparedContext)coCtx;
		MutableInt ldapTotal = new MutableInt(0);
		MutableInt dbTotal = new MutableInt(0);
		User[] users = null;
		try {
			users = findUsers(coCtx, "*", false, begin, count, ldapTotal);
		} catch (MissingSecurityEntityException mse) {
			throw mse;
		} catch(Exception e) {
			e.printStackTrace();
			throw new MissingSecurityEntityException(e);
		}
		User[] dbUsers;
		if (dbBroker != null)
			dbUsers = dbBroker.searchUsers(context.dbContext, "", begin - ldapTotal.value, count, dbTotal);
		else
			dbUsers = new User[0];
		int ldapSize = users.length;
		int dbSize = dbUsers.length;
		User[] result = new User[ldapSize + dbSize];
		int ind = 0;
		for (int i = 0; i < ldapSize; ++i) {
			result[ind++] = users[i];
		}
		for (int i = 0; i < dbSize; ++i) {
			result[ind++] = dbUsers[i];
		}
		totalCount.value = ldapTotal.value + dbTotal.value;
		return result;
	}

	/**
	 * Searches and returns list of users defined in LDAP server, as well as local DB.<br>
	 * The query has the form Key=Value;Key=Value;... and each pair is set as a property
	 * of the communication context before the search.
	 */
	public User[] searchUsers(BrokerCommunicationContext coCtx, String query, int begin, int count, MutableInt totalCount)
			throws MissingSecurityEntityException {
		coCtx.setProperty("search", "true");
		coCtx.setProperty("username", "");
		StringParser items = new StringParser(query, ';');
		String k, v;
		String item;
		while (!items.eos()) {
			item = items.nextItem();
			k = XString.before(item, '=', "");
			v = XString.after(item, '=', "");
			if (k.length() > 0)
				coCtx.setProperty(k, escapeFilterValue(v));
		}
		searching = true;
		return getUsers(coCtx, begin, count, totalCount);
	}

	public void authenticateUser(BrokerCommunicationContext coCtx, User user, String password, String label)
			throws AuthenticationException {
		LdapPreparedContext context = (LdapPreparedContext)coCtx;
		if (dbBroker != null) {
			try {
				dbBroker.authenticateUser(context.dbContext, user, password, label);
				return;
			} catch (Exception e) {
				;
			}
		}
		System.out.println("In authenticate user, securityPrincialPattern : "+ securityPrincipalPattern);
		try {
			Hashtable ht = (Hashtable)env.clone();
			if (securityPrincipalPattern.startsWith("@")) {
				ht.put(Context.SECURITY_PRINCIPAL, user.getName() +
					securityPrincipalPattern);
			} else if (securityPrincipalPattern.endsWith("\\")) {
				ht.put(Context.SECURITY_PRINCIPAL, securityPrincipalPattern +
					user.getName());
			} else if (securityPrincipalPattern.endsWith("=")) {
				ht.put(Context.SECURITY_PRINCIPAL, securityPrincipalPattern +
					user.getName());
			} else {
				ht.put(Context.SECURITY_PRINCIPAL, user.getEmail());
			}
			if (password == null || password.length() == 0)
				throw new AuthenticationException("Invalid logon");
			ht.put(Context.SECURITY_CREDENTIALS, password);
			DirContext dc = new InitialDirContext(ht);
			dc.close();
			if (logger.LEVEL1) logger.print("Dir connection opened and closed");
		} catch (NamingException ne) {
			throw new AuthenticationException("Invalid logon");
		}
	}

	public Role getRole(BrokerCommunicationContext coCtx, String name) throws MissingSecurityEntityException {
		LdapPreparedContext context = (LdapPreparedContext)coCtx;
		context.setProperty("rolename", escapeFilterValue(name));
		context.setProperty("groupName", "");
		Role[] roles = findRoles(coCtx);
		if (roles.length > 0) {
			Role role = roles[0];
			try {
				if (dbBroker != null)
					((ReldbSecurityBroker)dbBroker).fillCheckPointsOfRole(context.dbContext, role);
				return role;
			} catch(MissingSecurityEntityException mse) {
				throw mse;
			} catch(Exception e) {
				throw new MissingSecurityEntityException(e);
			}
		} else {
			if (dbBroker != null) {
				return dbBroker.getRole(context.dbContext, name);
			} else {
				throw new MissingSecurityEntityException("Role " + name + " not found");
			}
		}
	}

	public void deleteRole(BrokerCommunicationContext coCtx, String name)
			throws DeleteSecurityEntityException {
		if (dbBroker != null) {
			LdapPreparedContext context = (LdapPreparedContext)coCtx;
			dbBroker.deleteRole(context.dbContext, name);
		}
	}

	public Role[] getRoles(BrokerCommunicationContext coCtx) {
		LdapPreparedContext context = (LdapPreparedContext)coCtx;
		coCtx.setProperty("groupName", "*");
		Role[] roles = findRoles(coCtx);
		Role[] dbRoles;
		if (dbBroker != null) {
			dbRoles = dbBroker.getRoles(context.dbContext);
		} else {
			dbRoles = new Role[0];
		}
		int ldapSize = roles.length;
		int dbSize = dbRoles.length;
		Role[] result = new Role[ldapSize + dbSize];
		int ind = 0;
		for (int i = 0; i < ldapSize; ++i) {
			result[ind++] = roles[i];
		}
		for (int i = 0; i < dbSize; ++i) {
			result[ind++] = dbRoles[i];
		}
		return result;
	}

	public void saveRole(BrokerCommunicationContext coCtx, Role role) throws SaveSecurityEntityException {
		LdapPreparedContext context = (LdapPreparedContext)coCtx;
		if (role.isExternal()) {
			try {
				if (dbBroker != null) {
					((ReldbSecurityBroker)dbBroker).saveCheckpointsOfRole(context.dbContext, role);
				}
			} catch (Exception e) {
				throw new SaveSecurityEntityException(e);
			}
		} else if (dbBroker != null) {
			dbBroker.saveRole(context.dbContext, role);
		}
	}

	public CheckPoint getCheckPoint(BrokerCommunicationContext coCtx, String name)
			throws MissingSecurityEntityException {
		if (dbBroker != null) {
			LdapPreparedContext context = (LdapPreparedContext)coCtx;
			return dbBroker.getCheckPoint(context.dbContext, name);
		} else {
			throw new MissingSecurityEntityException("CheckPoint " + name + " not found");
		}
	}

	public CheckPoint[] getCheckPoints(BrokerCommunicationContext coCtx) {
		if (dbBroker != null) {
			LdapPreparedContext context = (LdapPreparedContext)coCtx;
			return dbBroker.getCheckPoints(context.dbContext);
		} else {
			return new CheckPoint[0];
		}
	}

	public void deleteCheckPoint(BrokerCommunicationContext coCtx, String name)
			throws DeleteSecurityEntityException {
		if (dbBroker != null) {
			LdapPreparedContext context = (LdapPreparedContext)coCtx;
			dbBroker.deleteCheckPoint(context.dbContext, name);
		}
	}

	public void saveCheckPoint(BrokerCommunicationContext coCtx, CheckPoint checkpoint)
			throws SaveSecurityEntityException {
		if (dbBroker != null) {
			LdapPreparedContext context = (LdapPreparedContext)coCtx;
			dbBroker.saveCheckPoint(context.dbContext, checkpoint);
		}
	}

	private String getAttributeValue(Attributes attrs, String name) throws NamingException {
		if (attrs != null) {
			Attribute attr = attrs.get(name);
			if (attr != null && attr.getAll().hasMore()) {
				return attr.get(0).toString();
			}
		}
		return "";
	}

	// Escapes a value for use inside an LDAP search filter (RFC 4515)
	private static String escapeFilterValue(String s) {
		if (s == null) return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\u0000': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Value of the first RDN of a DN, e.g. "CN=name,OU=..." -> "name"
	private String getRdnValue(String dn) {
		String str = XString.after(dn, '=', dn);
		str = XString.before(str, ',', str);
		return str;
	}

	// Items are "name" or "label:name"; fills the attribute name and label lists
	private void parseLoginAttributes(String s) {
		attrNames.clear();
		attrLabels.clear();
		StringParser parser = new StringParser(s, ',');
		parser.trimmed();
		while (parser.hasMore()) {
			String item = parser.nextItem();
			attrNames.add(XString.after(item, ":", item));
			attrLabels.add(XString.before(item, ":", item));
		}
	}

	private User[] findUsers(BrokerCommunicationContext coCtx, String name, boolean loadAttrs, int begin, int count, MutableInt totalCount)
			throws Exception {
		ArrayList userList = new ArrayList();
		LdapPreparedContext context = (LdapPreparedContext)coCtx;
		if (logger.LEVEL2) logger.print("in _getUsers() ... ");
		if (name.startsWith("* ") && name.length() > 2) {
			name = name.substring(2);
			if (logger.LEVEL2) logger.print("EMail : " + name);
			context.setProperty("email", escapeFilterValue(name));
			context.setProperty("username", "");
		} else if (!name.equals("*")) {
			if (logger.LEVEL2) logger.print("userName : " + name);
			context.setProperty("username", escapeFilterValue(name));
			context.setProperty("email", "");
		}
		String searchFilter = "";
		String searchBaseStr = "";
		context.request.getSymbolResolver().pushAssistant(context);
		try {
			if (name.equals("*"))
				searchFilter = config.getParameter("USER_SEARCH_FILTER").resolve(context.request).stringValue();
			else
				searchFilter = config.getParameter("USER_LOGIN_FILTER").resolve(context.request).stringValue();
			searchBaseStr = searchBase.resolve(context.request).stringValue();
			if (logger.LEVEL2) logger.print("searchBase : " + searchBaseStr);
		} finally {
			context.request.getSymbolResolver().popAssistant();
		}
		if (logger.LEVEL2) logger.print("searchFilter : " + searchFilter);
		searchFilter = XString.replace(searchFilter, "\n", " ");
		String attrNamesStr = config.getParameter("USER_LOGIN_ATTRS").resolve(context.request)
				.stringValue("SamAccountName,sn,givenName,mail,memberOf");
		if (attrNamesStr.indexOf(PROP_MEMOF) == -1)
			attrNamesStr = attrNamesStr + "," + PROP_MEMOF;
		if (logger.LEVEL2) logger.print("loginAttrs : " + attrNamesStr);
		parseLoginAttributes(attrNamesStr);
		String[] attrNameArray = new String[attrNames.size()];
		attrNames.toArray(attrNameArray);
		userSearchControls.setReturningAttributes(attrNameArray);
		NamingEnumeration answer = context.dirContext.search(searchBaseStr, searchFilter, userSearchControls);
		int rc = 0;
		try {
			while (answer.hasMore()) {
				SearchResult sr = (SearchResult)answer.next();
				if (logger.LEVEL2) logger.print("found " + sr.getName());
				++rc;
				if (rc >= begin && rc < begin + count) {
					User user = new User();
					user.setExternal(true);
					Attributes attrs = sr.getAttributes();
					String un = getAttributeValue(attrs, "SamAccountName");
					if (un.trim().length() == 0) {
						un = getRdnValue(sr.getName());
					}
					user.setName(un);
					if (attrs != null) {
						String sn = null, gn = null;
						if (logger.LEVEL3) logger.print("\n");
						for (int i = 0; i < attrNames.size(); ++i) {
							try {
								String key = attrNames.get(i).toString();
								if (key.equals(PROP_MEMOF)) continue;
								String _label = attrLabels.get(i).toString();
								String _value = attrs.get(key).get(0).toString();
								if (logger.LEVEL3) logger.print("\n" + XString.fixed(_label, 15) + " : " + _value);
								if( _label.equals("mail"))
									user.setEmail(_value);
								else if( _label.equals("givenName"))
									gn = _value;
								else if( _label.equals("sn"))
									sn = _value;
								else
									user.setAttribute(_label, _value);
							} catch(Exception ex) {
								;
							}
						}
						if( gn!=null && sn!=null && sn.length() > 0)
							user.setFullname(gn +" "+ sn);

						if (loadAttrs) {
							coCtx.setProperty("username", escapeFilterValue(un));
							String srch;
							context.request.getSymbolResolver().pushAssistant(context);
							try {
								srch = config.getParameter("GROUP_OF_USER_FILTER")
										.resolve(context.request)
										.stringValue(null);
							} finally {
								context.request.getSymbolResolver().popAssistant();
							}
							if (srch != null) {
								SearchControls ctrl = new SearchControls();
								ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
								ctrl.setReturningAttributes(new String[]
									{ PROP_MEMOF });
								NamingEnumeration answer2 = context.dirContext.search(
									searchBaseStr,
									srch,
									ctrl);
								if (logger.LEVEL2) logger.print("User Groups Filter : " + srch);
								if (logger.LEVEL2) logger.print("Found Results : " + answer2.hasMoreElements());
								while (answer2.hasMoreElements()) {
									SearchResult sr2 = (SearchResult)answer2.next();
									String name2 = sr2.getName();
									String grname = XString.before(name2, ',', name2);
									grname = grname.substring(3);
									if (logger.LEVEL3) logger.print("name : " + name2 + ", grname : " + grname);
									user.addRole(new Role(grname, grname));
								}
							} else {
								Attribute memberOf = attrs.get(PROP_MEMOF);
								if (memberOf != null) {
									NamingEnumeration groups = memberOf.getAll();
									while (groups.hasMore()) {
										String group = groups.next().toString();
										group = getRdnValue(group);
										Role role = new Role(group, group);
										role.setExternal(true);
										if (dbBroker != null) {
											((ReldbSecurityBroker)dbBroker).fillCheckPointsOfRole(context.dbContext, role);
										}
										user.addRole(role);
									}
								}
							}
						}
					}
					userList.add(user);
				}
			}
		} catch(Throwable ee) {
			throw ee;
		}
		if (totalCount != null) totalCount.value = rc;
		User[] users = new User[userList.size()];
		userList.toArray(users);
		return users;
	}

	private Role[] findRoles(BrokerCommunicationContext coCtx) {
		Role[] roles;
		try {
			LdapPreparedContext context = (LdapPreparedContext)coCtx;
			if (logger.LEVEL2) logger.print("in _getRoles() ... ");
			String searchFilter = "";
			context.request.getSymbolResolver().pushAssistant(context);
			try {
				searchFilter = config.getParameter("GROUP_SEARCH_FILTER")
						.resolve(context.request)
						.stringValue();
			} finally {
				context.request.getSymbolResolver().popAssistant();
			}
			if (logger.LEVEL2) logger.print("searchFilter : " + searchFilter);
			NamingEnumeration answer = context.dirContext.search(
				searchBase.resolve(context.request).stringValue(),
				searchFilter,
				groupSearchControls);
			ArrayList groupList = new ArrayList();
			try {
				while (answer.hasMore()) {
					SearchResult sr = (SearchResult)answer.next();
					if (logger.LEVEL3) logger.print("found : " + sr.getName());
					String gr = getRdnValue(sr.getName());
					Role role = new Role(gr, gr);
					role.setExternal(true);

					groupList.add(role);
				}
			} catch(Throwable ee) {
				throw ee;
			}
			roles = new Role[groupList.size()];
			groupList.toArray(roles);
		} catch(Exception e) {
			e.printStackTrace();
			roles = new Role[0];
		}
		return roles;
	}

	private static final String PROP_MEMOF = "memberOf";
}
