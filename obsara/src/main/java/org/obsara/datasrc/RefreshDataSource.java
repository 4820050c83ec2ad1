/*
 * Applies paging changes requested through the "_refreshds" request parameter. Each value is a
 * semicolon-separated list of name:value items, such as "ds:list;cp:3;ipp:20". refresh parses each
 * value and marks the named data source for refresh as a request attribute, then hands the numbers
 * to process. process loads that data source's paging state through Paging, sets its refresh flag
 * and then changes items per page, pages per block and current page, in that order.
 */
package org.obsara.datasrc;

import org.obsara.config.ConfigurationException;
import org.obsara.page.CurrentPage;
import org.obsara.page.PageGenerationException;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class RefreshDataSource {

    /**
     * Returns defVal when strVal is null or not a whole number, so "abc" with a default of -2
     * gives -2.
     */
    private static int getInteger(String strVal, int defVal) {
        int result = defVal;
        try {
            result = Integer.parseInt(strVal);
        } catch (Exception ex) {}
        return result;
    }

    public static void refresh(ObsaRaRequest request) throws PageGenerationException {

        String[] defs = request.getParameterValues("_refreshds");
        if (defs == null || defs.length == 0) {
            return;
        }

        for (int i = 0; i < defs.length; i++) {
            String def = defs[i];
            String ds = null;
            String cpStr = null;
            String ippStr = null;
            String ppbStr = null;

            StringParser parser = new StringParser(def, ';');
            // Items without both a name and a value around ':' are skipped, and unknown names are
            // ignored; a repeated name keeps its last value.
            while (parser.hasMore()) {
                String s = parser.nextItem();
                String n = XString.before(s, ':', null);
                String v = XString.after (s, ':', null);
                if (n == null || v == null) {
                    continue;
                }
                if (n.equals("ds")) {
                    ds = v;
                } else if (n.equals("cp")) {
                    cpStr = v;
                } else if (n.equals("ipp")) {
                    ippStr = v;
                } else if (n.equals("ppb")) {
                    ppbStr = v;
                }
            }

            if (ds == null || ds.length() == 0) {
                continue;
            }
            
            // Mark the datasource as to be refreshed for this request.
            request.setAttribute("obsara.refresh.datasource." + ds, "true");

            // -2 means no page was given and leaves the current page unchanged, while -1 asks for
            // the last page and is handled in process.
            int cp  = getInteger(cpStr, -2);
            int ipp = getInteger(ippStr,-1);
            int ppb = getInteger(ppbStr,-1);
            
            try {
            	process(request, ds, cp, ipp, ppb);
            } catch (ConfigurationException ex) {
            	// A configuration failure ends the loop, so definitions after the failing one are
            	// not applied.
            	throw new PageGenerationException(ex);
            }
        }
    }

    private static void process(ObsaRaRequest request, String adomName, int cp, int ipp, int ppb) throws ConfigurationException {

        String dsname = adomName;

        if (request instanceof ObsaRaServletRequest) {
            CurrentPage currpage = ((ObsaRaServletRequest)request).getCurrentPage();
            if (currpage != null) {
                try {
                    // Maps the data request name to the data source it uses; on any failure the
                    // passed name is kept as the data source name.
                    dsname = currpage.getPageInfo().getPageConfig().getDataRequests().getDataRequest(dsname, request).getDataSourceName(request);
                } catch (Exception ex) {}
            }
        }

        DataSourceConfig dsconfig = DataSourceManager.getDataSourceConfig(request, dsname);
        if (dsconfig != null) {

            Paging paging = new Paging(request, adomName, dsconfig);
            paging.setNeedsRefresh(true);

            // Items per page is set before the current page because setItemsPerPage recomputes the
            // current page to stay near the same items; an explicit cp then replaces that result.
            if (ipp > 0) {
                paging.setItemsPerPage(ipp);
            }
            if (ppb > 0) {
                paging.setPagesPerBlock(ppb);
            }

            if (cp == -1) {
                // last page = give value bigger than page count as page count adjusts down to limit
                cp = 999999;
            }

            if (cp > 0) {
                paging.setCurrentPage(cp);
            }
        }
    }
}
