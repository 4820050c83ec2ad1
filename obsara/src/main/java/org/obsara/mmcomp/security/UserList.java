/*
 * Lists users of a security domain as "item" nodes in the data service ADOM, one page at a time
 * when paging is on. The domain name comes from the data source config through Utils, which also
 * supplies the domain config and then the security context, in that order. An optional search text
 * is read from a session ADOM keyed by that domain name.
 */
package org.obsara.mmcomp.security;

import java.util.Enumeration;
import java.util.Properties;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.config.Config;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.datasrc.Paging;
import org.obsara.security.SecurityContext;
import org.obsara.security.User;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.util.MutableInt;

/**
 * A null or empty "_criteria" value selects getUsers, any other value selects searchUsers. The
 * MutableInt starting at 999999 is an out value for the total count, which is stored with
 * setNumberOfItems. When a page comes back empty, the count is stored first and the query is
 * repeated with getSkipAmount read again. Without paging, search is capped at 999999 results from
 * offset 0. Each item gets "disabled" as "true" or "false" and an "ext" attribute only for
 * external users. Any failing user attribute is skipped, but any other exception becomes a
 * ServiceException.
 */
public class UserList implements DataService { public void doService (ADOM adom, DataServiceContext dsc) throws ServiceException { try { ObsaRaRequest request = dsc.getRequest(); String secdom = Utils.getSecurityDomainName (request, dsc.getDataSourceConfig()); Config sdconfig = Utils.getSecurityDomainConfig (secdom); SecurityContext sctx = Utils.getSecurityContext (request, sdconfig); String searchCriteria = ""; ADOM criteria = request.getSessionADOM ("mor_security_searchcriteria_" + secdom); if (criteria != null) searchCriteria = criteria.getNodeValue ("_criteria"); MutableInt noi = new MutableInt (999999); int amount = 999999; User [] users = null; Paging paging = dsc.getPaging(); if (paging.getItemsPerPage() > 0) { amount = paging.getItemsPerPage(); if (searchCriteria == null || searchCriteria.length() == 0) users = sctx.getUsers (paging.getSkipAmount(), amount, noi); else users = sctx.searchUsers (searchCriteria, paging.getSkipAmount(), amount, noi); if (users.length == 0) { paging.setNumberOfItems (noi.value); if (searchCriteria == null || searchCriteria.length() == 0) users = sctx.getUsers (paging.getSkipAmount(), amount, noi); else users = sctx.searchUsers (searchCriteria, paging.getSkipAmount(), amount, noi); } paging.setNumberOfItems (noi.value); } else { if (searchCriteria == null || searchCriteria.length() == 0) users = sctx.getUsers(); else users = sctx.searchUsers (searchCriteria, 0, amount, noi); } for (int i = 0; i < users.length; i++) { User user = users [i]; ADOMNode usernode = new ADOMNode ("item"); usernode.setNodeValue ("id", user.getId()); usernode.setNodeValue ("username", user.getName()); usernode.setNodeValue ("fullname", user.getFullname()); usernode.setNodeValue ("email", user.getEmail()); usernode.setNodeValue ("disabled", user.isAccountDisabled() + ""); if (user.isExternal()) usernode.addAttribute ("ext", "true"); Properties attrs = user.getAttributes(); if (attrs != null) { Enumeration en = attrs.propertyNames(); while (en.hasMoreElements()) { try { String attrName = (String) en.nextElement(); String attrValue = attrs.getProperty (attrName); usernode.setNodeValue (attrName,attrValue); } catch (Exception e) {;} } } adom.addNode (usernode); } } catch (Exception e) { throw new ServiceException (e); } } } // END OF CLASS
