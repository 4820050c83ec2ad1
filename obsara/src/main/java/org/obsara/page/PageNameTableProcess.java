/*
 * A Process that reads a data source named by the "dsname" parameter and turns each row into a
 * PageTableEntry. The finished table is installed through Page.setPageTable, and prepare and
 * finalizeProcess do nothing.
 */
package org.obsara.page;

import java.util.HashMap;
import java.util.Iterator;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.datasrc.ADOMBuilder;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;

public class PageNameTableProcess
		extends org.obsara.process.Process {

	public PageNameTableProcess() {
	}

	public void prepare()
			throws ProcessException {
	}

	public void processRecord(ProcessRecord prec)
			throws ProcessException {
		try {
			HashMap table = new HashMap(100);
			String dsname = processConfig.getParameter("dsname").resolve(request).stringValue();
			ADOMBuilder builder = new ADOMBuilder(request, dsname, logger);
			ADOM adom = builder.build();
			// A null ADOM leaves the currently installed table untouched.
			if (adom != null) {
				Iterator itr = adom.getRootNode().getNodes();
				while (itr.hasNext()) {
					ADOMNode item = (ADOMNode) itr.next();
					String id = item.getNodeValue("ID");
					String pageName = item.getNodeValue("PAGE");
					String cmd = item.getNodeValue("CMD");
					String directAccess = item.getNodeValue("DIRECT_ACCESS");
					PageTableEntry pte = new PageTableEntry();
					pte.setId(id);
					pte.setPageName(pageName);
					// An empty CMD keeps the default "", and an empty DIRECT_ACCESS keeps true.
					// Any other DIRECT_ACCESS value than "1" (any case) sets false. A null value
					// fails here and comes back as a ProcessException.
					if (cmd.length() > 0) {
						pte.setCmd(cmd);
					}
					if (directAccess.length() > 0) {
						pte.setDirectAccess(directAccess.equalsIgnoreCase("1"));
					}
					// Each row is stored under both its ID and its page name, so lookup by either
					// key returns the same object. A later row whose key matches an earlier one
					// replaces it.
					table.put(id, pte);
					table.put(pte.getPageName(), pte);
				}
				// The whole table is swapped in only after every row has been read.
				Page.setPageTable(table);
			}
		}
		catch (Exception ex) {
			throw new ProcessException(ex);
		}
	}

	public void finalizeProcess()
			throws ProcessException {
	}
}
