/*
 * Opens the file manager dialog for a button id that FileManagerIds stored in the session map
 * mor.filemanager.ids. After the licence check, it resolves the id to a page and entry name and
 * loads that fileManager config. It copies the root dir, access letters and extensions into
 * session vars, then generates the dialog page. A missing id, map, component or config ends the
 * action without generating anything.
 */
package com.dalneto.mmcomp.filer.fmanager;

import com.dalneto.mmas.LicenceManager;

import java.io.IOException;
import java.util.Hashtable;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.evaluator.Vars;
import org.obsara.page.PageGenerator;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.util.XString;

/**
 * The Action Service for opening file manager
 */
public class OpenFileManager implements ActionService {

	public OpenFileManager() {
	}
	
	/* (non-Javadoc)
	 * @see org.obsara.action.ActionService#doService(org.obsara.action.ActionServiceContext)
	 */
	public void doService(ActionServiceContext context) throws ServiceException, IOException {
        boolean isAvailable = LicenceManager.getInstance().isLicenceValid("mor.Filer.FManager", context.getRequest());
        if(!isAvailable)
        	throw new ServiceException("NO_LICENCE_AVAILABLE", new String[]{"mor.Filer.FManager"}, null);
		
		ObsaRaServletRequest request = (ObsaRaServletRequest) context.getRequest();

		String id = request.getParameter("id");
		
		if(id==null) return;
		
		Hashtable idmap = (Hashtable) request.getSession().getAttribute("mor.filemanager.ids");
        if(idmap==null) 
        	return;

        String componentName = (String) idmap.get(id);
        
        if(componentName!=null) {
        	// The stored name is the page name and entry name joined by '.', so the text before
        	// the separator selects the config package and the rest is the fileManager config key.
        	String packageName = XString.before(componentName, '.');
        	String key = XString.after(componentName, '.');
        	Config config = ConfigManager.getConfig("fileManager", key, packageName);
        	if(config!=null) {
        		String rootDir = config.getParameter("rootdir").resolve(request).stringValue("");
        		char authLevel = config.getParameter("authlevel").resolve(request).charValue(' ');
        		String extensions = config.getParameter("extensions").resolve(request).stringValue("");
        		// Any level other than '1' to '3', including the ' ' default for a missing
        		// authlevel, leaves access empty.
        		String access = "";
        		if(authLevel=='3') access = "MUD";
        		else if(authLevel=='2') access = "UD";
        		else if(authLevel=='1') access = "D";
        		
        		Vars vars = request.getVars();
                vars.setSessionVar("FMAN_DOC_ROOT", rootDir);
                vars.setSessionVar("FMAN_ACCESS", access);
                vars.setSessionVar("FMAN_EXTENSIONS", extensions);
                
            	// The session vars are stored before generation, so they already hold this
            	// component's values; the page comes from the action's dialogPage parameter and
            	// defaults to the FDialog path.
            	PageGenerator gen = new PageGenerator();
            	gen.setPermissionToOpen(true);
        		gen.generate(request, context.getActionServiceConfig().getParameter("dialogPage").stringValue("/cpn/mor/Filer/FManager/FDialog"));

        	}
        }

	}
	
}
