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

	if (!Utils.isUtilityServiceActive(request, "MS"))
	    return;
	
	HttpServletResponse response = request.getResponse();
		    
	NumberFormat format = NumberFormat.getInstance();
	
	String stringMe;
	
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

	stringMe  = "<table border=\"1\"><tr>";
	stringMe += "<td width='120'>Total Memory</td>";
	stringMe += "<td width='120' align='Right'>";
	stringMe += format.format(runTime.totalMemory());
	stringMe += "</td></tr>";
	stringMe += "<tr><td width='120'>Free Memory</td>";
	stringMe += "<td width='120' align='Right'>";
	stringMe += format.format(runTime.freeMemory());
	stringMe += "</td></tr>";
	stringMe += "<tr><td width='120'>Used Memory</td>";
	stringMe += "<td width='120' align='Right' style='font-weight:bold'>";
	stringMe += format.format(runTime.totalMemory() - runTime.freeMemory());
	stringMe += "</td></tr>";
	stringMe += "</table>";

	out.println(stringMe);

	out.println("</body>");
	out.println("</html>");

				// Close writer
	out.close();
	
    }
  
    
}
