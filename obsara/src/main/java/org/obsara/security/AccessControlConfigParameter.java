/*
 * Reads up to four optional access-control attributes from a configuration element into
 * ConfigParameter fields. Then, for each request, it resolves every field that was set against
 * that request and packs the four resulting strings into an AccessControlDefinition.
 */
package org.obsara.security;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.servlet.ObsaRaRequest;
import org.w3c.dom.Element;

public class AccessControlConfigParameter
{
    private ConfigParameter secdom    = null;
    private ConfigParameter checkPoint = null;
    
    private ConfigParameter loginPage = null;
    
    private ConfigParameter failurePage = null;
    
	public AccessControlConfigParameter(Element elm) throws ConfigParameterException
	{
		parse(elm);
	}
    
    /**
     * Fields are only ever assigned, never cleared, so calling parse again on an element that
     * lacks an attribute keeps the value from an earlier call.
     */
    public void parse(Element elm) throws ConfigParameterException
    {
		String s = elm.getAttribute("securityDomain");
    	// DOM getAttribute returns an empty string for an absent attribute, so an absent attribute
    	// and an empty one both leave the field null.
    	if (s.length() > 0)
        {
	        secdom = new ConfigParameter("securityDomain", s);
        }
        s = elm.getAttribute("checkPoint");
    	if (s.length() > 0)
        {
	        checkPoint = new ConfigParameter("checkPoint", s);
        }
        s = elm.getAttribute("loginPage");
    	if (s.length() > 0)
        {
	        loginPage = new ConfigParameter("loginPage", s);
        }
        s = elm.getAttribute("failurePage");
    	if (s.length() > 0)
        {
	        failurePage = new ConfigParameter("failurePage", s);
        }
	}
    public AccessControlDefinition getAccessControlDefinition(ObsaRaRequest request) throws ConfigParameterException
    {
		// A field that was never set passes null through instead of being resolved. The arguments
		// go in the order security domain, check point, login page, failure page.
		return new AccessControlDefinition(
			secdom == null ? null : secdom.resolve(request).stringValue(null),
			checkPoint == null ? null : checkPoint.resolve(request).stringValue(null),
			loginPage == null ? null : loginPage.resolve(request).stringValue(null),
			failurePage == null ? null : failurePage.resolve(request).stringValue(null)
		);
    }
}
