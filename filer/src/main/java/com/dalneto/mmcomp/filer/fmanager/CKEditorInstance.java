/*
 * Writes a fresh id into the page DOM's id node, but only after the mor.CKEditor licence check
 * passes for this request; otherwise NO_LICENCE_AVAILABLE is thrown.
 */
package com.dalneto.mmcomp.filer.fmanager;

import com.dalneto.mmas.LicenceManager;

import java.util.Date;

import org.obsara.adom.ADOM;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.servlet.ServiceException;

/**
 * Page dom service that checks and creates an id if CKEditor licence available
 */
public class CKEditorInstance implements DataService {
	
    public CKEditorInstance() {
	}

	public void doService(ADOM dom, DataServiceContext context) throws ServiceException {
        boolean isAvailable = LicenceManager.getInstance().isLicenceValid("mor.CKEditor", context.getRequest());
        if(!isAvailable)
        	throw new ServiceException("NO_LICENCE_AVAILABLE", new String[]{"mor.CKEditor"}, null);
        // Hashing the millisecond time as text can give a negative id, and calls within the same
        // millisecond get equal ids.
        String id = (new Date().getTime()+"").hashCode()+"";
        dom.setNodeValue("id", id);
	}

}
