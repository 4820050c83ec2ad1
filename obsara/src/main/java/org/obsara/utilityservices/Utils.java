/*
 * Gatekeeper for the utility services: it reports whether a service name is in the space-separated
 * list from SystemConfig, and for a disabled service it writes a small HTML notice itself before
 * returning false.
 */
package org.obsara.utilityservices;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServletResponse;

import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.SystemConfig;

public class Utils{

    /**
     * Padding both list and name with spaces makes a whole-word match: with "MS SetADOM", MS
     * matches but M or ADOM do not.
     */
    public static boolean isUtilityServiceActive(ObsaRaRequest request,
						 String serviceName){

				// check first security constraints
	if ((" " + SystemConfig.enabledUtilityServices() + " ").indexOf(" " + serviceName + " ") > -1)
	    return true;

	// Write failures are only printed, so the method still returns false.
	try{
	    request.setNoCache();
	    HttpServletResponse response = request.getResponse();
	    response.setContentType("text/html");
	    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "iso-8859-1"));
	    bw.write("<html><body><h2>Service is disabled!</h2></body></html>");
	    bw.flush();
	    bw.close();
	}
	catch(Exception e){
	    e.printStackTrace();
	}

	return false;
    }

}
