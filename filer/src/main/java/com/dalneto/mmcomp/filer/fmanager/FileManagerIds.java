/*
 * Gives each fileManager entry in the current page's config an id, and records it in the session
 * so a later request can find the component again. After the mor.Filer.FManager licence check, it
 * fetches or creates the session map mor.filemanager.ids. Each id is written to the DOM node named
 * after its entry and mapped back to the page name plus entry name. OpenFileManager reads this
 * same map.
 */
package com.dalneto.mmcomp.filer.fmanager;

import com.dalneto.mmas.LicenceManager;

import java.util.Hashtable;

import org.obsara.adom.ADOM;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.page.PageConfigEntry;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.servlet.ServiceException;

/**
 * Page dom service that checks and creates unique Id's for file manager activator buttons.
 */
public class FileManagerIds implements DataService {
	
    public FileManagerIds() {
	}

	public void doService(ADOM dom, DataServiceContext context) throws ServiceException {
        boolean isAvailable = LicenceManager.getInstance().isLicenceValid("mor.Filer.FManager", context.getRequest());
        if(!isAvailable)
        	throw new ServiceException("NO_LICENCE_AVAILABLE", new String[]{"mor.Filer.FManager"}, null);
        
        ObsaRaServletRequest request = (ObsaRaServletRequest) context.getRequest();
        Hashtable idmap = (Hashtable) request.getSession().getAttribute("mor.filemanager.ids");
        if(idmap==null) {
        	idmap = new Hashtable(200);
        	request.getSession().setAttribute("mor.filemanager.ids", idmap);
        }
        
		PageConfigEntry[] pc = request.getCurrentPage().getPageInfo().getPageConfig().getEntries("fileManager");
		String pageName = (request.getCurrentPage()).getPageName(true);
        for(int i=0; i<pc.length; i++) {
        	PageConfigEntry entry = pc[i];
        	String componentName = pageName+"."+entry.getName();
            // Ids depend only on the page and entry names, so the same button gets the same id on
            // every render; a name with an equal hash replaces the older map entry.
            String id = componentName.hashCode()+"";
            idmap.put(id, componentName);
            dom.setNodeValue(entry.getName(), id);
        }
	}

}
