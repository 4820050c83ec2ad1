package org.obsara.page;

import java.util.HashMap;

import org.obsara.config.ConfigParameterException;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.servlet.SystemConfig;
import org.obsara.util.FileUtils;
import org.obsara.util.XString;

/**
 * This class can be used to represent a selected page variant.
 */

public class Page {
    
    private static HashMap pageTable = null;    // page ID => page table entry
    protected PageInfo pageInfo = null;
    
    protected ObsaRaRequest request;
    protected String pageId = null;
    protected String PageName;              // relative to application
    protected String NextPageName = "";
    protected String Cmd = null;
    protected boolean notAllowed = false;
    
    
    public Page(ObsaRaRequest request) {
        this.request = request;
    }
    
    public Page(ObsaRaRequest request, String pageName)
                throws PageGenerationException {
        this.request = request;
        parsePageName(pageName);
    }

    public String toString() {
        return "name: " + this.PageName + ", encoding: " + this.encoding;
    }
    
    protected void parsePageName(String pg)
                throws PageGenerationException {
        // Parse the page name
        pg = pg.replace('\\', '/');
        // The part before the first comma is the page name and the rest is the next page, e.g.
        // "a/b,c/d" gives "a/b" and "c/d"; without a comma the next page is empty.
        PageName = XString.before(pg, ',');
        NextPageName = XString.after(pg, ',', "");

        // Check if it is "page-of" pseudo name.
        if (PageName.startsWith("s:page-of-")) {
            // A system parameter
            String value = SystemConfig.getParameter(PageName.substring(2), "");
            if (value == null || value.length() == 0) {
                throw new PageGenerationException("SYSTEM_PARAMETER_NOT_FOUND",
                           new String[] { PageName }, null);
            }
            PageName = value;
        }
        
        PageTableEntry pte = getPageTableEntry(PageName);
        if (pte != null) {
            // Direct access is refused only when the requested name is already the table's real
            // page name; reaching it through the page ID is allowed.
            if (PageName.equals(pte.getPageName()) && !pte.getDirectAccess()) { // direct access not allowed
                notAllowed = true;
            }
            pageId = pte.getId();
            // From here on PageName holds the table's name, so an ID given in the request is
            // replaced by the real page name.
            PageName = pte.getPageName();
            String cmd;
            // Ajax requests ignore the table's command so the command comes from the request
            // parameters instead.
            if (request instanceof ObsaRaServletRequest && ((ObsaRaServletRequest)request).isAjaxRequest()) {
                cmd = null;     // Ajax request
            }
            else {
                cmd = pte.getCmd();
            }
            // An empty table command leaves Cmd null, which lets getCommandName fall back to the
            // request parameters.
            if (cmd != null && cmd.length() > 0) {
                Cmd = cmd;
            }
        }
    }

    public static String translate(String pageName) {
       PageTableEntry pte = getPageTableEntry(pageName);
       if (pte != null) {
          return pte.getPageName();
       }
       return pageName; // Not found, keep the original name.
    }
    
    public String getPageName() { return PageName; }

    public String getPageId() { return pageId; }
    
    public String getNextPage() { return NextPageName; }

    /**
     * Get page name with variant information.
     * The page name is in form of "<i>path</i>/_.<i>variant</i>".
     * If <code>withVariant</code> is false, no variant definition is added.
     * Note: This method attempts to find a page info and variant.
     */
    public String getPageName(boolean withVariant) throws PageGenerationException {
        if (! withVariant) {
            return PageName;
        }
           
        String result = getPageName();
        
        PageInfo pi = getPageInfo();
        if (pi != null && pi.isVariant()) {
            String vari = getVariant();
            // A blank variant or "*" adds no suffix, e.g. "a/b" with variant "de" gives
            // "a/b/_.de".
            if (vari != null && vari.trim().length() != 0 && ! vari.equals("*")) {
                result += "/_." + vari;
            }
        }
        return result;
    }   

    private String encoding = null; // cached encoding
    
    public String getEncoding() throws ConfigParameterException {
        if (encoding == null) {
            // pageInfo must already be loaded through getPageInfo before this is called.
            this.encoding = pageInfo.getPageConfig().getEncoding(request);
            if (encoding == null) {
                encoding = request.getPlainParameter("_enc");
            }
            if (encoding == null || encoding.length() == 0) {
                // The first value found is cached for the life of this object, falling back from
                // page config to the "_enc" parameter to "iso-8859-1".
                encoding = "iso-8859-1";
            }
        }
        return encoding;
    }
    
    protected String variant = null;

    public String getVariant() {
        if (variant == null) {

            // Determine the variant to be used.
            // The variant may be explicitly specified as parameter,
            // otherwise the current page variant is used.
            variant = request.getPlainParameter("_variant");
            if (variant == null || variant.trim().length() == 0) {
                // no explicit specification, use the current variant
                variant = FileUtils.getCurrentPageVariant(request);
            }
            else {
                // explicitly specified variant, remember it as current
                variant = variant.trim();
                // An explicit variant is stored as the current one, so later requests without
                // "_variant" reuse it.
                FileUtils.setCurrentPageVariant(request, variant);
            }
        }
        return variant;
    }
    
    public String getContextRelativeURL() {
        String absoluteContextPath = request.getContext().getRealPath("/");
        String absolutePagePath = pageInfo.getPageFile().getAbsolutePath();
        int len = absoluteContextPath.length();
        // One trailing separator is dropped from the context path so the result keeps its leading
        // slash, e.g. "/app/" and "/app/x.xml" give "/x.xml".
        char c = absoluteContextPath.charAt(len-1);
        if (c == '\\' || c == '/') {
            len--;
        }
        String result = absolutePagePath.substring(len);
        return result.replace('\\', '/');
    }
    
    public String getHostRelativeURL() {
        return request.getContextPath() + getContextRelativeURL();
    }

    public PageInfo getPageInfo() throws PageGenerationException {
        // A page reached by its real name while direct access is off gets no page info.
        if (notAllowed) {
            return null;    // direct access not allowed
        }
        if (pageInfo == null) {

            // Get the page info for the page name and variant.
            pageInfo = PageManager.getPageInfo(request,
                    PageName, getVariant());
        }
        return pageInfo;
    }

    /**
     * Fetches the command name.
     */
    public String getCommandName() {

        String cmd = Cmd;
        // A command from the page table takes precedence over "_cmd", which takes precedence over
        // "_cdef".
        if (cmd == null) {
            cmd = request.getPlainParameter("_cmd");
            if (cmd == null) {
               cmd = request.getPlainParameter("_cdef");
            }
        }
        return cmd;
    }
    
    
    public static void setPageTable(HashMap table) {
        pageTable = table;
    }
    
    public static PageTableEntry getPageTableEntry(String id) {   // Get the page table entry.
        // Without a page table no names are translated and every lookup returns null.
        if (pageTable == null) {
            return null;
        }
        return (PageTableEntry)pageTable.get(id);
    }
}
