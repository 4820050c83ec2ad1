/*
 * Looks up one security object (a user, a role or a checkpoint) and writes its details into an
 * ADOM. Request parameters are first copied into the security context as variables. The choice
 * follows the symbol values "username", then "rolename", then "cpname", taking the first that is
 * non-empty. A failed lookup just leaves the ADOM empty or partly filled. Failures outside the
 * lookups are reported through the request's error page instead of being thrown.
 */
package org.obsara.mmcomp.security;

import java.util.Enumeration;
import java.util.Properties;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.config.Config;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.security.CheckPoint;
import org.obsara.security.Role;
import org.obsara.security.SecurityContext;
import org.obsara.security.User;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

/**
 * GetDetails of<br>
 * (1) a user<br>
 * (2) a role<br>
 * (3) a checkpoint<br>
 */
public class GetDetails implements DataService  {

    public GetDetails() {}

    public void doService(ADOM adom, DataServiceContext dsc) throws ServiceException {
        // Cleared before anything else, so when nothing matches, the ADOM stays empty.
        adom.clear();
        ObsaRaRequest request = dsc.getRequest();

        try {
            String secdom = Utils.getSecurityDomainName(request, dsc.getDataSourceConfig());
            Config sdconfig = Utils.getSecurityDomainConfig(secdom);
            SecurityContext sctx = Utils.getSecurityContext(request, sdconfig);

            Enumeration en = request.getParameterNames();
            while (en.hasMoreElements()) {
                String n = (String)en.nextElement();
                // "pg" and names starting with "_", "px_" or "pf_" are skipped; any other
                // parameter, e.g. "subdomain=x", becomes a context variable with a "" default.
                if (n.equals("pg") || n.startsWith("_") || n.startsWith("px_") || n.startsWith("pf_")) {
                    // Do nothing
                } else {
                    sctx.setVar(n, request.getParameter(n, ""));
                }
            }

            MMSymbolResolver mmsr = request.getSymbolResolver();
            // Names come from the request's symbol resolver; an empty string counts as absent, so
            // username "" with rolename "admins" shows the role.
            String name = mmsr.getValue("username");

            if (name != null && name.length() > 0) {
                try {
                    // Any exception from the lookup or from writing nodes is swallowed, so nodes
                    // written before the failure remain.
                    User user = sctx.getUser(name);
                    setUserDetailsToADOM(adom, user);
                } catch(Exception e) {
                    // Nothing found
                }
            } else {
                name = mmsr.getValue("rolename");
                if (name != null && name.length() > 0) {
                    try {
                        Role role = sctx.getRole(name);
                        setRoleDetailsToADOM(adom, role);
                    } catch(Exception e) {
                        // Nothing found
                    }
                } else {
                    name = mmsr.getValue("cpname");
                    if (name != null && name.length() > 0) {
                        try {
                            CheckPoint cp = sctx.getCheckPoint(name);
                            setCheckPointDetailsToADOM(adom, cp);
                        } catch(Exception e) {
                            // Nothing found
                        }
                    }
                }
            }

        } catch(Exception e) {
            // Errors from domain resolution or parameter copying are recorded as a request
            // message, and the default error page is generated; nothing is thrown.
            request.createMessage(e);
            request.generateDefaultErrorPage();
        }
    }

    /**
     * Fixed fields are written first, then attributes, which can overwrite a same-named field such
     * as "email". Roles go under one "roles" node, one "role" child each, with "ext"="true" for
     * external roles. A null roles array adds no "roles" node, but an empty array adds an empty
     * one.
     */
    private static void setUserDetailsToADOM(ADOM uinfo, User user) {
        uinfo.setNodeValue("id", ""+user.getId());
        uinfo.setNodeValue("username", user.getName());
        uinfo.setNodeValue("email", user.getEmail());
        uinfo.setNodeValue("fullname", user.getFullname());
        uinfo.setNodeValue("disabled", ""+user.isAccountDisabled());

        Properties userAttributes = user.getAttributes();
        if (userAttributes != null) {
            // keys() lists only entries held directly, unlike propertyNames() in the other
            // methods, which also includes defaults; values here do not pass through safeval.
            Enumeration e = userAttributes.keys();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                String value = userAttributes.getProperty(name);
                uinfo.setNodeValue(name, value);
            }
        }

        Role [] roles = user.getRoles();
        if (roles != null) {
            ADOMNode rolesNode = new ADOMNode("roles", "");
            uinfo.addNode(rolesNode);
            for (int i = 0; i < roles.length; i++) {
                ADOMNode roleNode = new ADOMNode("role", roles[i].getName());
                if (roles[i].isExternal()) roleNode.addAttribute("ext", "true");
                rolesNode.addNode(roleNode);
            }
        }
    }

    /**
     * Writes name, description, attributes with null values as "", and, when the array is
     * non-null, a "checkpoints" node with one child per checkpoint name.
     */
    private static void setRoleDetailsToADOM(ADOM adom, Role role) {
        adom.setNodeValue("name", role.getName());
        adom.setNodeValue("desc", role.getDescription());

        Properties attrs = role.getAttributes();
        if (attrs != null) {
            Enumeration en = attrs.propertyNames();
            while (en.hasMoreElements()) {
                String attrName = (String)en.nextElement();
                String attrValue = safeval(attrs.getProperty(attrName));
                adom.setNodeValue(attrName, attrValue);
            }
        }

        CheckPoint [] cps = role.getCheckPoints();
        if (cps != null) {
            ADOMNode cpsnode = new ADOMNode("checkpoints", "");
            adom.addNode(cpsnode);
            for (int i = 0; i < cps.length; i++) {
                ADOMNode checkpointNode = new ADOMNode("checkpoint", cps[i].getName());
                cpsnode.addNode(checkpointNode);
            }
        }

    }

    /**
     * Same layout as for roles without the child list; attributes can overwrite "name" or "desc".
     */
    private static void setCheckPointDetailsToADOM(ADOM adom, CheckPoint cp) {
        adom.setNodeValue("name", cp.getName());
        adom.setNodeValue("desc", cp.getDescription());

        Properties attrs = cp.getAttributes();
        if (attrs != null) {
            Enumeration en = attrs.propertyNames();
            while (en.hasMoreElements()) {
                String attrName = (String)en.nextElement();
                String attrValue = safeval(attrs.getProperty(attrName));
                adom.setNodeValue(attrName, attrValue);
            }
        }
    }

    /**
     * Maps null to "" so setNodeValue never receives a null attribute value.
     */
    private static String safeval(String s) {
        if (s == null) return "";
        return s;
    }
}
