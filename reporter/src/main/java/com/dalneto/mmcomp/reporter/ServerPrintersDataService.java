/*
 * Fills the given ADOM with one item per print service, clearing its old content first. Each item
 * carries the service's array index as id, its name as shortened by XString.afterLast on a
 * backslash, an isDefault flag when that name matches the default printer's, and the service's
 * attributes under their names.
 */
package com.dalneto.mmcomp.reporter;

import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.servlet.ServiceException;
import org.obsara.util.XString;

public class ServerPrintersDataService implements DataService {

    public void doService(ADOM adom, DataServiceContext context) throws ServiceException {

		try {
			
			// clear the adom  
			adom.clear();
			
			// get the default printer
			PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
			String defaultName = null;
			if(defaultService != null) {
				// Shortened the same way as each printer name so the two compare; it stays null
				// when there is no default service, and then no item is marked default.
				defaultName = XString.afterLast(defaultService.getName(), "\\");
			}
			
			// get the system printers
			PrintService[] services = PrinterJob.lookupPrintServices();
			
			if(services.length>0) {
				
				// loop through the printers
				for(int i=0; i<services.length; i++) {
					
					PrintService service = services[i];
					PrintServiceAttributeSet attrSet = service.getAttributes();
					
					// Set item
					ADOMNode item = new ADOMNode("item");
					adom.addNode(item);
					
					String name = XString.afterLast(service.getName(), "\\");
					
					// The id is the index in this array, which is looked up again on every call.
					item.setNodeValue("id", Integer.toString(i));
					item.setNodeValue("name", name);
					// check if default printer
					if(name.equals(defaultName)) {
						item.setNodeValue("isDefault", "true");
					}
					
					// set attributes
					if(attrSet.size()>0) {
						Attribute[] attributes = attrSet.toArray();
						
						ADOMNode attrNode = new ADOMNode("attributes");
						item.addNode(attrNode);
						
						for(int j=0; j<attributes.length; j++) {
							PrintServiceAttribute attr = (PrintServiceAttribute)attributes[j];
							attrNode.setNodeValue(attr.getName(), attr.toString());
						}
					}

				}
			}			
		} catch(Exception e) {
			// Any failure is reported with its message only; the original exception is not
			// attached.
			throw new ServiceException(e.getMessage()); 
		}
		
    }
}
