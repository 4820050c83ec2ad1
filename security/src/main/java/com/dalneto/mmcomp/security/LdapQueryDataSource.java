/*
 * Runs an LDAP subtree search and adds one "item" node to the ADOM for each result, keyed by
 * attribute aliases. The connection, search base, filter and returned attributes all come from
 * data-source parameters resolved against the request. doService checks a licence, builds a JNDI
 * environment, opens a directory context, fills the parallel name and alias lists through
 * parseAttributes, and searches. It then either returns one page of results or streams all of
 * them, and closes the context on every exit path.
 */
package com.dalneto.mmcomp.security;

import com.dalneto.mmas.LicenceManager;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.datasrc.Paging;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class LdapQueryDataSource implements DataService {

    //--- Instance Variables

    protected Logger logger = null;
    protected Hashtable env = null;
    /**
     * attributeNames and attributeAliases are parallel lists: index k in one pairs with index k in
     * the other, and parseAttributes always appends to both together.
     */
    private ArrayList attributeNames = new ArrayList();
    private ArrayList attributeAliases = new ArrayList();


    public LdapQueryDataSource() {
    }

    /**
     * Search with an ldap server and place results into adom
     */

    public void doService(ADOM adom, DataServiceContext context) throws ServiceException {

        ObsaRaRequest request = context.getRequest();

        // ------- LICENCE CHECK

        LicenceManager lman = LicenceManager.getInstance();
        // An invalid licence ends the service before any parameter is resolved or any connection
        // is attempted.
        if (!lman.isLicenceValid("mor.Mailer.Extra", request)) {
            throw new ServiceException("NO_LICENCE_AVAILABLE", new String[]{"mor.Security.Extra"}, null);
        }

        request.getVPool();
        request.getSymbolResolver();

        DataSourceConfig dsConfig = context.getDataSourceConfig();

        logger = context.logger;

        Attributes attributes;
        DirContext dirContext = null;

        try {
            ADOMNode node;

            if (logger.LEVEL1)
                logger.print("Data service started ...");

            String principal = null;
            String credentials = null;
            String providerUrl = null;
            String searchBase = null;
            String filter = null;
            env = new Hashtable();

            // These entries select the Sun LDAP provider and its control factory, and name the
            // state and object factories the context uses.
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put("java.naming.factory.control", "com.sun.jndi.ldap.ControlFactory");
            env.put(Context.STATE_FACTORIES, "PersonStateFactory");
            env.put(Context.OBJECT_FACTORIES, "PersonObjectFactory");

            // PROVIDER_URL has a null default and is put into env only when present, because
            // Hashtable rejects null values.
            providerUrl = dsConfig.getParameter("PROVIDER_URL").resolve(request).stringValue(null);
            if (providerUrl != null)
                env.put(Context.PROVIDER_URL, providerUrl);
            if (logger.LEVEL2)
                logger.print("PROVIDER_URL : " + providerUrl);

            // Principal and credentials default to empty strings, which lets them be put into the
            // Hashtable unconditionally.
            principal = dsConfig.getParameter("SECURITY_PRINCIPAL").resolve(request).stringValue("");
            env.put(Context.SECURITY_PRINCIPAL, principal);

            credentials = dsConfig.getParameter("SECURITY_CREDENTIALS").resolve(request).passwordValue("");
            env.put(Context.SECURITY_CREDENTIALS, credentials);

            searchBase = dsConfig.getParameter("SEARCH_BASE").resolve(request).stringValue(null);
            if (logger.LEVEL2)
                logger.print("SEARCH_BASE : " + searchBase);

            filter = dsConfig.getParameter("FILTER").resolve(request).stringValue(null);
            if (logger.LEVEL2)
                logger.print("FILTER : " + filter);

            // Pooled connections are requested, and referrals are followed automatically instead
            // of raising referral exceptions.
            env.put("com.sun.jndi.ldap.connect.pool", "true");
            env.put(Context.REFERRAL, "follow");

            dirContext = new InitialDirContext(env);
            if (logger.LEVEL2)
                logger.print("InitialDirContext obtained");

            // This default list applies when ATTRS is absent, and each entry is split into a name
            // and an alias by parseAttributes.
            String attributeList = dsConfig.getParameter("ATTRS").resolve(request).stringValue("sn,givenName,mail,initials,displayName");
            parseAttributes(attributeList);

            SearchControls ctls = new SearchControls();
            // Only the configured names are requested from the server, in the same order as the
            // alias list.
            String[] attrIDs = new String[attributeNames.size()];
            attributeNames.toArray(attrIDs);
            ctls.setReturningAttributes(attrIDs);
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            if (logger.LEVEL2)
                logger.print("Submitting the search for " + filter);
            NamingEnumeration answer = dirContext.search(searchBase, filter, ctls);

            if (logger.LEVEL2)
                logger.print("Search completed");
            Paging paging = context.getPaging();
            // A positive page size needs the total count first, so the search runs once to count
            // and again to read. This assumes the directory returns the same results in the same
            // order both times.
            if (paging.getItemsPerPage() > 0) {
                int numberOfItems = 0;
                while (answer.hasMore()) {
                    answer.next();
                    numberOfItems++;
                }
                answer = dirContext.search(searchBase, filter, ctls);
                paging.setNumberOfItems(numberOfItems);
                int i=0;
                // Skipping calls next without hasMore, so a skip amount beyond the count makes
                // next throw, which is reported as a search error.
                for (int n = 0; n < paging.getSkipAmount(); n++) {
                    answer.next();
                }
                // i caps the page. For example, with 25 matches, a skip of 10 and 10 per page, n
                // runs from 10 and the loop breaks when i reaches 11, giving results 11 to 20.
                // With a skip of 20, only results 21 to 25 are added.
                for (int n = paging.getSkipAmount(); n < numberOfItems; n++) {
                    if (++i > paging.getItemsPerPage()) break;
                    SearchResult result = (SearchResult) answer.next();
                    attributes = result.getAttributes();
                    node = new ADOMNode("item");
                    adom.addNode(node);
                    if (logger.LEVEL3)
                        logger.print("\n");
                    // Only the first value of each attribute is stored, under its alias. For a
                    // missing attribute, attributes.get returns null, the exception is swallowed,
                    // and the node simply lacks that alias.
                    for (int k = 0; k < attributeNames.size(); k++) {
                        try {
                            String name = attributeNames.get(k).toString();
                            String alias = attributeAliases.get(k).toString();
                            String value = attributes.get(name).get(0).toString();
                            node.setNodeValue(attributeAliases.get(k).toString(), value);
                            if (logger.LEVEL3)
                                logger.print("\n" + XString.fixed(alias, 15) + " : " + value);
                        } catch (Exception ee) {
                            // missing attribute, skip it
                        }
                    }
                }
            } else {
                // Without paging, every result is added as soon as it is read, and paging is never
                // told a total.
                while (answer.hasMore()) {
                    SearchResult result = (SearchResult) answer.next();
                    attributes = result.getAttributes();
                    node = new ADOMNode("item");
                    adom.addNode(node);
                    if (logger.LEVEL3)
                        logger.print("\n");
                    for (int i = 0; i < attributeNames.size(); i++) {
                        try {
                            String name = attributeNames.get(i).toString();
                            String alias = attributeAliases.get(i).toString();
                            String value = attributes.get(name).get(0).toString();
                            node.setNodeValue(attributeAliases.get(i).toString(), value);
                            if (logger.LEVEL3)
                                logger.print("\n" + XString.fixed(alias, 15) + " : " + value);
                        } catch (Exception ee) {
                            // missing attribute, skip it
                        }
                    }  // for
                }  // while
            }  // else
        } catch (SizeLimitExceededException sle) {
            // size limit reached, keep the results added so far
        } catch (Exception e) {
            // Other failures are wrapped in a ServiceException. A size-limit stop is not, so the
            // items added so far remain and doService returns normally.
            throw new ServiceException("Error LDAP Search", new String[]{""}, e);
        } finally {
            // Closing in finally releases the context after success, a size-limit stop and an
            // error alike, and a failed close is ignored.
            if (dirContext != null) {
                try {
                    dirContext.close();
                } catch (NamingException ce) {
                    // ignore close failure
                }
            }
        }
    }

    /**
     * Splits the comma list into trimmed entries. For each one, the name comes from XString.after
     * and the alias from XString.before, both splitting on a colon with the whole entry passed as
     * the fallback.
     */
    private void parseAttributes(String attributeList) {
        StringParser parser = new StringParser(attributeList, ',');
        parser.trimmed();
        while (parser.hasMore()) {
            String attr = parser.nextItem();
            attributeNames.add(XString.after(attr, ":", attr));
            attributeAliases.add(XString.before(attr, ":", attr));
        }
    }
}
