package org.obsara.page;

import java.util.LinkedList;

import org.obsara.config.ConditionalList;
import org.obsara.config.ConditionalListIterator;
import org.obsara.config.ConfigParameterException;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.util.XString;

/**
 * Represents a list of page data requests.
 */
public class PageDataRequestList extends ConditionalList {

    public PageDataRequestList() {}
    
    /**
     * Returns a list of data requests for the given source areas.
     * @param request the client request
     */
    public PageDataRequest[] getRequests(ObsaRaServletRequest request)
                  throws ConfigParameterException {

        // Null area names from the request mean every data request is returned.
        String[] areaNames = request.getSourceAreaNames();
        LinkedList ll = new LinkedList();
        ConditionalListIterator itr = iterator(request);
        // The iterator yields only items whose conditions hold for this request, in list order.
        while (itr.hasMore()) {
            PageDataRequest pdr = (PageDataRequest)itr.next();
            if (areaNames != null) {
                if (shouldInclude(areaNames, pdr.getSourceAreaNames(request))) {
                    ll.addLast(pdr);
                }
            }
            else {
                // all areas
                ll.addLast(pdr);
            }
        }

        PageDataRequest[] result = new PageDataRequest[ll.size()];
        ll.toArray(result);
        return result;
    }

    /**
     * Returns a data request with the specified name.
     */
    public PageDataRequest getDataRequest(String name, ObsaRaRequest request)
                  throws ConfigParameterException {
        
        ConditionalListIterator itr = iterator(request);
        while (itr.hasMore()) {
            PageDataRequest pdr = (PageDataRequest)itr.next();
            // The first active request with this name is returned; null when none matches.
            if (pdr.getName().equals(name)) {
                return pdr;
            }
        }
        return null;
    }

    /**
     * Checks whether one of the comma separated area names of a data
     * request is among the requested area names.
     */
    private static boolean shouldInclude(String[] areaNames, String requestAreaNamesStr) {
    
        if (requestAreaNamesStr == null) {  // all area names
            return true;
        }

        // Area names are compared exactly, so spaces around commas become part of a name, e.g. "a,
        // b" yields " b".
        String[] ras = XString.split(requestAreaNamesStr, ',');
        for (int i = 0; i < ras.length; i++) {
            for (int j = 0; j < areaNames.length; j++) {
                if (ras[i].equals(areaNames[j])) {
                    return true;
                }
            }
        }
        
        return false;
    }
}
