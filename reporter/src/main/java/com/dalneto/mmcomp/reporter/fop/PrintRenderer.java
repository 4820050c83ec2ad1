/*
 * Collects FOP pages as an AWT renderer. When rendering stops, it drops the pages outside the page
 * range or chosen parity and prints the rest. Printing goes through the PrinterJob, on which the
 * constructor registers this renderer as the Pageable. firstPage and lastPage start at 0 and -1,
 * where -1 means up to the page count.
 */
package com.dalneto.mmcomp.reporter.fop;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import org.apache.fop.layout.Page;
import org.apache.fop.render.awt.AWTRenderer;

/**
 * Accepts a FO tree and prints it to a printer.
 * This renderer takes a document to print in the form of an XSL-FO
 * formatting object tree and "renders" it to the printer using a
 * <tt>PrinterJob</tt>.
 */
class PrintRenderer extends AWTRenderer {
	
	private int firstPage;
	private int lastPage;
	// odd/even page
	private int pageParity = MODE_ALL;
	private int defaultPageParity = 1;
	private PrinterJob printerJob = null;
	
    private static final int MODE_ALL = 0;
    private static final int MODE_EVEN = 1;
    private static final int MODE_ODD = 2;

	PrintRenderer(PrinterJob prnJob) {
		super(null);
		this.printerJob = prnJob;
		firstPage = 0;
		lastPage = -1;
		printerJob.setPageable(this);
		pageParity = MODE_ALL;
		// When the "even" property is set, "true" in any case selects even pages and any other
		// value selects odd pages; without it, all pages print.
		String parityString = System.getProperty("even");
		if (parityString != null) {
			try {
				pageParity = Boolean.valueOf(parityString).booleanValue() ? MODE_EVEN : MODE_ODD;
			} 
			catch (Exception e) {
			}					
		}
	}

	/**
	 * @see org.apache.fop.render.Renderer#stopRenderer(java.io.OutputStream)
	 */
	public void stopRenderer(OutputStream outputStream) throws IOException {
		super.stopRenderer(outputStream);
		// -1 is widened to the page count, one past the last zero-based index, so the range check
		// drops nothing at the top.
		if (lastPage == -1) {
			lastPage = getPageCount();
		}
		Vector pagesToSkip = pagesToSkip();
		// Indexes are walked from last to first, so if a removal shifts later pages down it cannot
		// disturb a lower index still waiting in the list.
		for (int i = pagesToSkip.size() - 1; i > -1; i--) {
			int page = Integer.parseInt((String) pagesToSkip.elementAt(i));
			removePage(page);
		}
		try {
			printerJob.print();
		} 
		catch (PrinterException e) {
			e.printStackTrace();
			throw new IOException("Unable to print: " + e.getClass().getName()
								  + ": " + e.getMessage());
		}
	}

	/**
	 * @see org.apache.fop.render.Renderer#renderPage(Page)
	 */
	public void renderPage(Page page) {
		// Dimensions are divided by 1000 and truncated; for example 595275 becomes 595.
		pageWidth = (int)(page.getWidth() / 1000.0F);
		pageHeight = (int)(page.getHeight() / 1000.0F);
		super.renderPage(page);
	}

	private Vector pagesToSkip() {

		Vector pagesToSkip = new Vector();
		int pageCount = getPageCount();
		for (int i = 0; i < pageCount; i++) {
			boolean keep = true;
			if (i < firstPage || i > lastPage) {
				keep = false;
			} 
			else if (pageParity != MODE_ALL) {
				if (pageParity == MODE_EVEN) {
					// Parity counts pages from 1: in even mode index 1 (page 2) is kept and index
					// 0 is dropped.
					keep = ((i + 1) % 2 == 0);
				} 
				else if (pageParity == MODE_ODD) {
					keep = ((i + 1) % 2 == 1);
				}
			}
			if (!keep) {
				pagesToSkip.add(i + "");
			}
		}
		return pagesToSkip;
	}
}
