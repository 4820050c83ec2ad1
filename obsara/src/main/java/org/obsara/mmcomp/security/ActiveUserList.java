/*
 * Fills an ADOM with the number of users signed in to a subdomain and an "item" node per active
 * user, showing name, subdomain, sign-in time and last access time. The security domain and its
 * context are resolved through Utils from the request and the data source config. When paging is
 * configured, only the current page of users is fetched, but "count" always holds the total. The
 * "FullDetails" parameter adds profile data and attributes per user through addFullDetails.
 */
package org.obsara.mmcomp.security;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.config.Config;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.datasrc.Paging;
import org.obsara.security.SecurityContext;
import org.obsara.security.User;
import org.obsara.security.domain.SignedUser;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.util.XString;

/**
 * Returns a list of active users for a subdomain.
 */
public class ActiveUserList implements DataService{

    public ActiveUserList() {}

    public void doService(ADOM adom, DataServiceContext dsc) throws ServiceException {
        try {
            // Clearing first keeps nodes from an earlier run out of the new result, including when
            // an exception occurs later.
            adom.clear();

            ObsaRaRequest request = dsc.getRequest();
            DataSourceConfig dsconfig = dsc.getDataSourceConfig();

            String secdom = Utils.getSecurityDomainName(request, dsconfig);
            Config sdconfig = Utils.getSecurityDomainConfig(secdom);

            SecurityContext sctx = Utils.getSecurityContext(request, sdconfig);
            Paging paging = dsc.getPaging();

            // "FullDetails" defaults to false and "Subdomain" defaults to an empty string when the
            // parameter value is not set.
            boolean fullDetails = dsconfig.getParameter("FullDetails").resolve(request).booleanValue(false);
            String sdname = dsc.getDataSourceConfig().getParameter("Subdomain").resolve(request).stringValue("");

            // The total is read separately from the list fetch, so "count" stays the full number
            // even when only one page of users is returned.
            int auc = sctx.getActiveUserCount(sdname);
            adom.setNodeValue("count", ""+auc);
            ArrayList users = null;

            if (paging.getItemsPerPage() > 0) {
                paging.setNumberOfItems(auc);
                // The start passed is the skip amount plus one, e.g. skip 20 with 10 per page asks
                // for start 21 and count 10.
                users = sctx.getActiveUsers(sdname, paging.getSkipAmount()+1, paging.getItemsPerPage());
            } else {
                // Without paging, 999999 serves as the upper limit on how many users are fetched.
                users = sctx.getActiveUsers(sdname, 1, 999999);
            }

            for (int i = 0; i < users.size(); i++) {
                SignedUser su = (SignedUser) users.get(i);
                String username = su.userName;
                ADOMNode item = new ADOMNode("item");
                adom.addNode(item);
                // Names are split at the first '/', e.g. "sales/u1" gives sdname "sales" and
                // username "u1"; with no '/' the subdomain part is null.
                String sdn = XString.before(username, '/', null);
                username = XString.after(username, '/');
                item.setNodeValue("username", username);
                item.setNodeValue("sdname", sdn);

                item.setNodeValue("signIn", ""+su.getSignInTime());
                item.setNodeValue("lastAccess", ""+su.getLastReferredTime());

                // "sdname" is set even when sdn is null, while "subdomain" is only added when a
                // prefix exists.
                if (sdn != null) {
                    item.setNodeValue("subdomain", sdn);
                }
                
                if (fullDetails) {
                    addFullDetails(sdn, username, item, sctx);
                }
            }

        } catch(Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * The "subdomain" variable is set on the shared context before the lookup and never cleared,
     * so a user without a prefix is looked up with the value left by an earlier item.
     */
    private void addFullDetails(String subdom, String username, ADOMNode usernode, SecurityContext sctx)
    throws Exception {
        if (subdom != null) {
            sctx.setVar("subdomain", subdom);
        }
        
        User user = sctx.getUser(username);
        usernode.setNodeValue("fullname", user.getFullname());
        usernode.setNodeValue("email", user.getEmail());
        // "disabled" is written as the constant "false", not read from the user.
        usernode.setNodeValue("disabled", "false");
        usernode.setNodeValue("id", user.getId());

        Properties attrs = user.getAttributes();
        if (attrs != null) {
            Enumeration en = attrs.propertyNames();
            while (en.hasMoreElements()) {
                // Each attribute is written on its own and its failure is ignored; an attribute
                // named like a fixed node, such as "email", overwrites that node.
                try {
                    String attrName = (String)en.nextElement();
                    String attrValue = attrs.getProperty(attrName);
                    usernode.setNodeValue(attrName, attrValue);
                } catch(Exception e) {
                }
            }
        }
    }
}
