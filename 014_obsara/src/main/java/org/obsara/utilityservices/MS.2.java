package org.obsara.utilityservices;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;

import javax.servlet.http.HttpServletResponse;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

public class MS implements ActionService {

	
	public void doService(
		ActionServiceContext asc
	) throws ServiceException, IOException {
		ObsaRaRequest request = asc.getRequest();
		if (!Utils.isUtilityServiceActive(request, "MS")) return;
	
		HttpServletResponse response = request.getResponse();

		NumberFormat format = NumberFormat.getInstance();

		System.gc();
		Runtime runTime = Runtime.getRuntime();

		// Begin the response
		response.setContentType("text/html");
		request.setNoCache();
		PrintWriter out = response.getWriter();
		out.println("<html>");
		out.println("<head>");
		out.println("<title>Servlet</title>");
		out.println("</head>");
		out.println("<body>");
		out
				.println("<table border=\"1\"><tr><td width='120'>Total Memory</td><td width='120' align='Right'>"
						+ format.format(runTime.totalMemory())
						+ "</td></tr>"
						+ "<tr><td width='120'>Free Memory</td><td width='120' align='Right'>"
						+ format.format(runTime.freeMemory())
						+ "</td></tr>"
						+ "<tr><td width='120'>Used Memory</td><td width='120' align='Right' style='font-weight:bold'>"
						+ format.format(runTime.totalMemory()
								- runTime.freeMemory()) + "</td></tr>"
						+ "</table>");
		out.println("</body>");
		out.println("</html>");

		// End the response
		out.close();
	}
}
