/*
 * Security helpers shared by the data services and script functions of this package. A security
 * context is found in three steps: the domain name is read from a config's "secdom" parameter, the
 * domain config is looked up by that name, and the context is fetched by the config's name. There
 * is also a helper that fills a user info ADOM and one that builds an encrypted sign-in link for a
 * user.
 */
package org.obsara.mmcomp.security;

import java.util.Enumeration;
import java.util.Properties;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigurationException;
import org.obsara.evaluator.Conventions;
import org.obsara.security.SecurityContext;
import org.obsara.security.SecurityContextException;
import org.obsara.security.User;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.SystemConfig;
import org.obsara.servlet.SystemContext;
import org.obsara.util.XString;

/**
 * User info gets id, username, email, fullname and an "lmodified" attribute, then one node per
 * user attribute. Only for a logged in user does it also get loggedin, signIn, lastAccess and a
 * "checkpoints" node. That node holds one tag per checkpoint name that is a valid XML tag,
 * followed by a "checkpoint" node for every name. A missing domain config throws a
 * SecurityException with key SECURITY_DOMAIN_CONFIGURATION_MISSING. The domain name defaults to
 * "main". The access URL packs the username, the subdomain (null becomes empty), the next page,
 * the hash of the password, an optional temporary flag and a time stamp into one string. That
 * string is encrypted with "accurl" plus enckey and sent as "key", beside a plain "secdom".
 */
public class Utils { public Utils() {} protected static void populateUserInfo (ADOM uinfo, User user, boolean loggedIn) { _populateUserInfoADOM (uinfo, user, loggedIn); } private static void _populateUserInfoADOM (ADOM uinfo, User user, boolean loggedIn) { uinfo.setNodeValue ("id", ""+user.getId()); uinfo.setNodeValue ("username", user.getName()); uinfo.setNodeValue ("email", user.getEmail()); uinfo.setNodeValue ("fullname", user.getFullname()); uinfo.addAttribute ("lmodified", user.getLModified() + ""); Properties userAttributes = user.getAttributes(); if (userAttributes != null) { Enumeration enm = userAttributes.keys(); while (enm.hasMoreElements()) { String name = (String) enm.nextElement(); String value = userAttributes.getProperty (name); uinfo.setNodeValue (name, value); } } if (loggedIn) { uinfo.setNodeValue ("loggedin", "true"); uinfo.setNodeValue ("lmodified", user.getLModified() + ""); uinfo.setNodeValue ("signIn", user.getSignInTime() + ""); uinfo.setNodeValue ("lastAccess", user.getLastReferredTime() + ""); String [] cps = user.getCheckPointNames(); if (cps != null) { ADOMNode checkpoints = new ADOMNode ("checkpoints"); uinfo.addNode (checkpoints); for (int i = 0; i < cps.length; i++) { String cpname = cps [i]; if (Conventions.isValidXmlTagName (cpname)) { ADOMNode cpnode = new ADOMNode (cpname, "true"); checkpoints.addNode (cpnode); } } /* every checkpoint also as a generic "checkpoint" node, also those that are no valid tag names */ for (int i = 0; i < cps.length; i++) { ADOMNode checkpointNode = new ADOMNode ("checkpoint", cps [i]); checkpoints.addNode (checkpointNode); } } } /* end if logged in */ } /* _populateUserInfoADOM */ public static Config getSecurityDomainConfig (String secdom) throws SecurityException { try { Config config = ConfigManager.getConfig ("securityDomain", secdom); if (config == null) throw new SecurityException ("SECURITY_DOMAIN_CONFIGURATION_MISSING", new String [] {secdom}, null); return config; } catch (ConfigurationException ex) { throw new SecurityException (ex); } } /* getSecurityDomainConfig */ public static String getSecurityDomainName (ObsaRaRequest request, Config config) throws SecurityException { try { String secdom = config.getParameter ("secdom").resolve (request).stringValue ("main"); return secdom; } catch (ConfigParameterException ex) { throw new SecurityException (ex); } } /* getSecurityDomainName */ public static SecurityContext getSecurityContext (ObsaRaRequest request, Config sdconfig) throws SecurityContextException { try { String securityDomain = sdconfig.getName(); return org.obsara.security.SecurityManager.getSecurityContext (request, securityDomain); } catch (Exception e) { throw new SecurityContextException (e); } } /* end getSecurityContext */ public static String getAccessUrl (ObsaRaRequest request, String secdom, User user, String subdomain, String accessPage, String enckey, boolean temporary) throws Exception { StringBuffer url = new StringBuffer(); url.append (request.getApplicationPath() + "/SignIn." + SystemConfig.actionServiceExtension()); if (subdomain == null) subdomain = ""; String temp = temporary? "&temporary=true" : ""; String key = "username=" + user.getName() + "&subdomain=" + subdomain + "&nextpage=" + accessPage + "&password=" + XString.safe (user.getPassword()).hashCode() + temp + "&_rand=" + System.currentTimeMillis(); key = SystemContext.encryptor().encrypt (key, "accurl"+enckey); url.append ("?key="+key); url.append ("&secdom="+secdom); return url.toString(); } /* getAccessUrl */ } // END OF CLASS
