package org.obsara.security;

import org.obsara.util.XString;

/**
 * The <code>AccessControlDefinition</code> represents the access control
 * information of a page. It specifies access control information such as
 * security domain, check point name, login page and failure page.
 * 
 * By default, the security domain is 'main' if no name is given.
 */
public class AccessControlDefinition
{
    
    /** The name of the security domain. Defaults to main*/
    private String secdom = "main";
    
    /** The name of the required check point */
    private String checkPoint = null;
    
    /** The path to the login page */
    private String loginPage = "/index";
    
    /** The path to the failure page */
    private String failurePage = null;
    
    /**
     * Creates a application defined instance
     * @param secdom
     * @param checkPoint 
     * @param loginPage
     * @param failurePage 
     */
    public AccessControlDefinition(
        String secdom, String checkPoint, String loginPage, String failurePage)
    {
        // A null domain keeps the default "main"; the check point has no default, so null is
        // stored as is.
        if (secdom != null)
            this.secdom = secdom;
        this.checkPoint = checkPoint;
        if (loginPage != null)
            this.loginPage = loginPage;
        if (failurePage != null)
            this.failurePage = failurePage;
    }
    


    /**
     * Creates a application defined instance.  This uses the main domain.
     * @param checkPoint 
     * @param loginPage
     * @param failurePage
     */
    public AccessControlDefinition(
        String checkPoint, String loginPage, String failurePage)
    {
        this.checkPoint = checkPoint;
        if (loginPage != null)
            this.loginPage = loginPage;
        if (failurePage != null)
            this.failurePage = failurePage;
    }

    /**
     * Creates a new <code>AccessControlDefinition</code> from a definition string
     * of the form <code>[secdom:]checkPoint,loginPage,failurePage</code> or just
     * <code>checkPoint</code>.
     * @param acdStr the access control definition string
     */
    public AccessControlDefinition(String acdStr)
    {   
        // A null or empty string keeps every default: domain "main", no check point, login page
        // "/index" and no failure page.
        if(acdStr != null && acdStr.length() > 0) {
            
            // multiple
            if (acdStr.indexOf(',') != -1) {
            
                String[] array = XString.split(acdStr, ',');
                
                // With fewer than three entries the array access throws, and the catch keeps
                // whatever was assigned before it. For example, two entries set the check point
                // and login page, and the failure page stays null. Entries past the third are
                // ignored.
                try {
                    parseCheckPointStr(array[0]);
                    loginPage = array[1];
                    failurePage = array[2];
                }
                catch (Exception ignored) {
                }
            }
            
            // single; we don't use commas here
            else {
                // The whole string is taken as the check point, so a colon here is not read as a
                // domain prefix.
                this.checkPoint = acdStr;
            }
        }
    }
    
    
    
    /**
     * Splits at the first colon, so "admin:EDIT" gives domain "admin" and check point "EDIT". A
     * string with no colon leaves the domain unchanged.
     */
    private void parseCheckPointStr(String cpStr)
    {
        // parse out the secdom
        int i = cpStr.indexOf(':');
        if (i == -1) {
            checkPoint = cpStr;
        }
        else {
            checkPoint = cpStr.substring(i + 1);
            secdom     = cpStr.substring(0, i);
        }
        
    }
    

    public String getSecurityDomain()
    {
        return secdom;
    }

    /**
     * @return the checkPoint name
     */
    public String getCheckPoint() {
        return checkPoint;
    }

    /**
     * @return true if there is a checkpoint required; false otherwise
     */
    public boolean hasCheckPoint()
    {
        // An empty name counts the same as no check point.
        return checkPoint != null && checkPoint.length() > 0;
    }
    
    /**
     * @return the path to the login page
     */
    public String getLoginPage() {
        return loginPage;
    }
    
    
    /**
     * @return the path to the failure page
     */
    public String getFailurePage() {            
        return failurePage;
    }
    
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("AccessControlDefinition [ ");
        buf.append("securityDomain: " + secdom);
        buf.append(", checkPoint: " + checkPoint);
        buf.append(", loginPage: " + loginPage);
        buf.append(", failurePage: " + failurePage);
        buf.append(" ]");
        return buf.toString();
    }
    
    
    /* ---------------------------------------------------------------------
     * For debugging only.
     * --------------------------------------------------------------------- */
    public static void main(String[] args)
        throws Exception
    {
        AccessControlDefinition acd = new AccessControlDefinition("CAN_DO_THIS");
        System.out.println(acd + "");
    }
}
