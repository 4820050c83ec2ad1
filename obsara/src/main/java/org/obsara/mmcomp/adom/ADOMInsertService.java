/*
 * Handles a request that inserts or updates an "item" node in a named ADOM and then renders the
 * page named by nextpage. The ADOM is looked up, or created, in request, session or application
 * scope. When keyfield is given, an existing item with the same key value is reused instead of a
 * new one being added. Every "f_"-prefixed parameter becomes a field of that item. Any exception
 * shows the default error page instead of nextpage.
 */
package org.obsara.mmcomp.adom;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.exception.ObsaRaException;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

public class ADOMInsertService	implements ActionService{

	public void doService (ActionServiceContext asc)
		throws ServiceException, IOException {
        
		ObsaRaRequest request = asc.getRequest();
    	String resbundle = "mor_adom";
		
		try {
        	String adomname = request.getParameter("adom");
        	if (adomname == null || adomname.equals("")) {
    			throw new ObsaRaException("ADOM_PARAMETER_MISSING", null, null, resbundle);
        	}
        	// Scope '1' means request, '2' (the default) means session and '3' means application.
        	// Any other value leaves adom null, and the steps below then fail into the catch
        	// block.
        	String adomscope = request.getParameter("scope","2");
        	String nextpage = request.getParameter("nextpage");
    		if (nextpage==null || nextpage.equals("")) {
    			throw new ObsaRaException("NEXTPAGE_PARAMETER_MISSING", null, null, resbundle);
    		}
        	String keyfield = request.getParameter("keyfield","");
        	String incrfield = request.getParameter("incrfield","");
       		ADOM adom = null;
        	if (adomscope.charAt(0)=='1')
            	adom = request.getRequestADOM(adomname);
        	else if (adomscope.charAt(0)=='2')
            	adom = request.getSessionADOM(adomname);
        	else if (adomscope.charAt(0)=='3')
            	adom = request.getApplicationADOM(adomname);
        	// A newly created ADOM starts its "incr" counter at "0", so its first item gets id 1.
        	if (adom==null) {
            	if (adomscope.charAt(0)=='1')
                	adom = request.newRequestADOM(adomname);
            	else if (adomscope.charAt(0)=='2')
                	adom = request.newSessionADOM(adomname);
            	else if (adomscope.charAt(0)=='3')
                	adom = request.newApplicationADOM(adomname);
	       	    adom.setNodeValue("incr","0");
        	}
        	ADOMNode itemnode = null;
        	int incrfieldval = 0;
        	if (!incrfield.equals("")) {
        		String ifval = request.getParameter("f_" + incrfield,"");
        		if (ifval.equals("")) {
        			throw new ObsaRaException("INCR_FIELD_MISSING", new String[] { incrfield }, null, resbundle);
        		}
        	}
        	// An item is matched only when f_<keyfield> is present. Without keyfield, every call
        	// appends a new item.
        	if (!keyfield.equals("")) {
        		String kfval = request.getParameter("f_" + keyfield, "");
        		if (kfval.equals("")) {
        			throw new ObsaRaException("KEY_FIELD_MISSING", new String[] { keyfield }, null, resbundle);
        		}
            	if (asc.logger.LEVEL1) 
            		asc.logger.print("kfval : " + kfval);
            	// Only "item" nodes are compared, and the first match wins. Its incrfield value is
            	// kept when it parses as an int. Any exception during the scan ends it, and if no
            	// match was found by then, a new item is added.
            	try {
            		Iterator it = adom.getNodes();
            		while (it.hasNext()) {
            			ADOMNode node = (ADOMNode)it.next();
                        if (node.getName().equals("item")) {
        		        	if (asc.logger.LEVEL1)
        	        			asc.logger.print("keyfield value : " + node.getNodeValue(keyfield));
       	                    if (node.getNodeValue(keyfield).equals(kfval)) {
       	                    	itemnode = node;
       	                    	try {
       	                    		incrfieldval = Integer.parseInt(node.getNodeValue(incrfield));
       	                    	} catch (Exception e) {}
       	                    	break;
       	                    }
        			    }
                    }
            	} catch (Exception e) { }
        	}
       	    // The new item's id is the stored "incr" value plus one, and the counter is updated to
       	    // that value: "4" gives id "5" and incr "5". If "incr" does not parse, the id is 0.
       	    if (itemnode==null) {
       	    	itemnode = new ADOMNode("item");
      		    adom.addNode(itemnode);
      		    int nodeid = 0;
      		    try {
      		    	nodeid = Integer.parseInt(adom.getNodeValue("incr"));
      		    	++nodeid;
      		    }
      		    catch (Exception e) {}
      		    adom.setNodeValue("incr","" + nodeid);
    		    itemnode.addAttribute("id","" + nodeid);
      	    }
      	    Properties fields = new Properties();
      	    Enumeration en = request.getParameterNames();
      	    while (en.hasMoreElements()) {
      	    	String fn = (String)en.nextElement();
      	    	if (!fn.startsWith("f_")) 
      	    		continue;
      	    	String fv = request.getParameter(fn);
      	    	fn = fn.substring(2);
      	    	// For the incremental field, the submitted value is added to the matched item's
      	    	// old value: stored 3 plus f_qty=2 stores 5. If the old value was 0 or
      	    	// unparseable, or the submitted value is not numeric, the submitted text is stored
      	    	// unchanged.
      	    	if (incrfieldval!=0 && incrfield.equals(fn)) {
    	    		try {
    	    			fv = "" + (Integer.parseInt(fv) + incrfieldval);
    	    		}
    	    		catch (Exception ex) {}
      	    	}
      	    	if (asc.logger.LEVEL1)
      	    		asc.logger.print("fn: " + fn + ", fv: " + fv);
   	    		fields.put(fn,fv);
      	    }
      	    itemnode.setNodeValues(fields);
      	    request.generatePage(nextpage);
		}
		catch (Exception e) {
        	// Stack traces are printed only at LEVEL1, but the error message and page are produced
        	// in every case.
        	if (asc.logger.LEVEL1)
        		e.printStackTrace();
    		request.createMessage(e);
    		request.generateDefaultErrorPage();
		}
	}

}
