/*
 * Servlet action that, once Utils confirms the MS utility service is enabled, answers with an
 * uncached HTML page holding a three-row table of the JVM's total, free and used heap memory. The
 * numbers come from Runtime after a garbage collection request and are formatted with the default
 * locale's NumberFormat.
 */
package org.obsara.utilityservices;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;

import javax.servlet.http.HttpServletResponse;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

public class MS implements ActionService{
    public void doService(ActionServiceContext asc)
	throws ServiceException, IOException{

	ObsaRaRequest request = asc.getRequest();

	// When this returns false, Utils has already written the disabled page, so nothing more is
	// sent.
	if (!Utils.isUtilityServiceActive(request, "MS"))
	    return;
	
	HttpServletResponse response = request.getResponse();
		    
	NumberFormat format = NumberFormat.getInstance();
	
	String table;
	
	// Requests a collection so free memory reflects reclaimed objects as far as the JVM honours
	// it; the call is only a hint.
	System.gc();
	Runtime runTime = Runtime.getRuntime();
	
				// Set MIME type
	response.setContentType("text/html");
	request.setNoCache();

				// Get writer
	PrintWriter out = response.getWriter();

				// Prepare html answer
	out.println("<html>");
	out.println("<head>");
	out.println("<title>Servlet</title>");
	out.println("</head>");
	out.println("<body>");

	table  = "<table border=\"1\"><tr>";
	table += "<td width='120'>Total Memory</td>";
	table += "<td width='120' align='Right'>";
	table += format.format(runTime.totalMemory());
	table += "</td></tr>";
	table += "<tr><td width='120'>Free Memory</td>";
	table += "<td width='120' align='Right'>";
	table += format.format(runTime.freeMemory());
	table += "</td></tr>";
	table += "<tr><td width='120'>Used Memory</td>";
	table += "<td width='120' align='Right' style='font-weight:bold'>";
	// Used memory is derived: total 64,000,000 minus free 40,000,000 shows 24,000,000. Both values
	// are read again here, so this row may not match the two above exactly.
	table += format.format(runTime.totalMemory() - runTime.freeMemory());
	table += "</td></tr>";
	table += "</table>";

	out.println(table);

	out.println("</body>");
	out.println("</html>");

				// Close writer
	out.close();
	
    }
  
    
}
