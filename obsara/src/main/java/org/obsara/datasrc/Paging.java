package org.obsara.datasrc;

import java.util.Hashtable;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.config.ConfigurationException;
import org.obsara.page.PageDataRequest;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ObsaRaSession;
import org.obsara.util.StringParser;

/**
 * A Paging object is used to store the paging information
 * that is used when displaying a page of multiple pages.
 * <br>
 * When paging is used there exists a "current page" and
 * from that current page it is possible to know:
 * <ul>
 * <li>How many items per page</li>
 * <li>How many pages there are combined</li>
 * <li>How many cursor pages to show at a time</li>
 * <li>Whether the "current page" is the last page</li>
 * <li>Whether there is a next page</li>
 * </ul>
 *
 */
public class Paging {

	private ObsaRaRequest request = null;
	private String adomName = null;

	private PagingEntry pen = null;
	private int totalNumberOfItems = -1;
	private int itemsPerPage_configValue = -1;
	private int pagesPerBlock_configValue = -1;
	private String bagKey = "";

	/**
	 * Items per page and pages per block come only from the data source configuration.
	 */
	public Paging(ObsaRaRequest request, String adomName, DataSourceConfig dsconfig) throws ConfigurationException {
		int ipp = dsconfig.getItemsPerPage(request);
		int ppb = dsconfig.getPagesPerBlock(request);
		String pageName = dsconfig.getConfigUnit().getPageName();
		initialize(request, pageName, adomName, ipp, ppb);
	}

	/**
	 * A zero from the page data request, or no request at all, falls back to the data source
	 * configuration value.
	 */
	public Paging(ObsaRaRequest request, String adomName, DataSourceConfig dsconfig, PageDataRequest pdr) throws ConfigurationException {
		String pageName = dsconfig.getConfigUnit().getPageName();
		int ipp = pdr != null ? pdr.getItemsPerPage(request) : 0;
		if (ipp == 0) {
			ipp = dsconfig.getItemsPerPage(request);
		}
		int ppb = pdr != null? pdr.getPagesPerBlock(request) : 0;
		if (ppb == 0) {
			ppb = dsconfig.getPagesPerBlock(request);
		}
		initialize(request, pageName, adomName, ipp, ppb);
	}

	/**
	 * Loads this data source's paging state from the session bag, or creates and stores it with
	 * the configured sizes on first use.
	 */
	private void initialize(ObsaRaRequest request, String pageName, String adomName, int ipp, int ppb) throws ConfigurationException {

		this.request = request;
		this.adomName = pageName;

		ObsaRaSession session = request.getMMSession();
		// One table per session holds the state of every paged data source, each as a string built
		// by PagingEntry.toString().
		bag = (Hashtable)session.getAttribute("obsara.datasource.paging.bag");
		if (bag == null) {
			bag = new Hashtable();
			session.setAttribute("obsara.datasource.paging.bag", bag);
		}
		
		itemsPerPage_configValue = ipp;
		pagesPerBlock_configValue = ppb;

		bagKey = pageName;

		if (adomName != null) {
			bagKey = adomName + "." + pageName;
		}

		String penStr = (String)bag.get(bagKey);

		if (penStr == null) {
			pen = new PagingEntry();
			pen.itemsPerPage = itemsPerPage_configValue;
			pen.pagesPerBlock = pagesPerBlock_configValue;
			savePen();
		} else {
			pen = new PagingEntry(penStr);
		}

	}


	/**
	 * Not used
	 */
	public void setPageDataRequest(PageDataRequest pdr) {
	}
	

	/**
	 * Zero and negative values are ignored. Values above the page count are stored as given and
	 * only clamped by the next setNumberOfItems call.
	 */
	public void setCurrentPage(int value) {
		if (value > 0) {
			pen.currentPage = value;
			savePen();
		}
	}
	
	public int getCurrentPage() {
		return pen.currentPage;
	}

	private Hashtable bag = null;
	
	/**
	 * Every setter that changes the entry calls this, so the session copy stays in step. Changing
	 * pen without it loses the change after this request.
	 */
	private void savePen() {
		bag.put(bagKey, pen.toString());
	}
	

	/**
	 * Sets the number of items per <I>unit page</I>.
	 * A <I>unit page</I> is <I>one</I> page, not a
	 * block of pages.
	 * @param value the value to use indicating the number of items per page
	 */
	public void setItemsPerPage(int value) {
		if (value > 0) {
			if (pen.itemsPerPage > 0) {		
				// items per page was already set, adjust current page accordingly
				// so that the current page is still around the same data items.
				int cp = (pen.itemsPerPage * (pen.currentPage-1) + 1) / value + 1;
				pen.currentPage = cp;	
			}
			pen.itemsPerPage = value;
			savePen();
		}
	}

	/**
	 * Returns the number of items per <I>unit page</I>.
	 * A <I>unit page</I> is <I>one</I> page, not a
	 * block of pages.
	 * @return the value in use indicating the number of items per page.
	 */
	public int getItemsPerPage() {
		return pen.itemsPerPage;
	}
	
	/**
	 * Sets the number of pages per <I>page block</I>.
	 * The value is limited to the page count.
	 * @param value the number of pages per block.
	 */
	public void setPagesPerBlock(int value) {
		if (value > 0) {
			// The cap depends on numberOfItems, so with no items counted yet the page count is 0
			// and the value passed is not stored.
			if(value > getPageCount()) {
				value = getPageCount();
			}
			pen.pagesPerBlock = value;
			savePen();
		}
	}

	/**
	 * Returns the number of pages per <I>page block</I>.
	 * @return the value in use indicating the number of pages per block.
	 */
	public int getPagesPerBlock() {
		return pen.pagesPerBlock;
	}
	
	/**
	 * Sets the number of items that is used to calculate the page count
	 * and the more-pages and last-page flags.
	 * @param value the number of items available.
	 */
	public void setNumberOfItems(int value) {

		pen.numberOfItems = value;
		
		// in case the user was at page 10, but now there are only
		// data for 6 pages, reset the current page to 
		// page 6
		//
		if (pen.currentPage > getPageCount()) {
			pen.currentPage = getPageCount();
			if (pen.currentPage < 1) {
				pen.currentPage = 1;
			}
		}
		
		// With 25 items at 10 per page, page 2 ends at item 20, so more pages follow. On page 3
		// nothing follows and page 3 is the last page.
		if (pen.numberOfItems > pen.currentPage*pen.itemsPerPage) {
			pen.morePages = true;
			pen.lastPage  = false;
		} else {
			pen.morePages = false;
			// The current page starts past the data, so it is neither the last page nor followed
			// by more.
			if (pen.numberOfItems!=0 && pen.numberOfItems <= (pen.currentPage-1)*pen.itemsPerPage) {
				pen.lastPage = false;
			} else {
				pen.lastPage = true;
			}
		}
		
		savePen();
		
	}
	
	/**
	 * Sets the total number of items available for the datasource.
	 * @param value the total number of items.
	 */
	public void setTotalNumberOfItems (int value) {
		totalNumberOfItems = value;
	}

	/**
	 * Returns the number of items that is used to calculate the page count.
	 * @return value the number of items currently set as being available.
	 */
	public int getNumberOfItems() {
		return pen.numberOfItems;
	}
	
	/**
	 * Returns the total number of items available.
	 * Used in conjuction with setTotalNumberOfItems(int).
	 * @return the total number of items, or -1 if it was not set.
	 */
	public int getTotalNumberOfItems() {
		return totalNumberOfItems;
	}
	
	/**
	 * Sets the flag to indicate if a refresh of the current page is needed.
	 * @param value true if the current page needs to be refreshed.
	 */
	public void setNeedsRefresh(boolean value) {
		pen.needsRefresh = value;
		savePen();
	}

	/**
	 * Returns true if a refresh of the current page is needed.
	 * @return boolean the needs-refresh flag
	 */
	public boolean getNeedsRefresh() {
		return pen.needsRefresh;
	}

	/**
	 * Sets the more-pages flag indicating whether there are more pages
	 * after the current page.
	 * @param value indicates whether there are more pages or not.
	 */
	public void setMorePages(boolean value) {
		pen.morePages = value;
		savePen();
	}

	/**
	 * Indicates if there are more data records for displaying
	 * @return boolean true if there are more pages after the current page.
	 */
	public boolean getMorePages() {
		return pen.morePages;
	}

	/**
	 * Sets the last-page flag indicating that the user is at the last page.
	 * @param value true if the user is at the last page.
	 */
	public void setLastPage(boolean value) {
		pen.lastPage = value;
		savePen();
	}

	/**
	 * Returns true if the user is at the last page.
	 */
	public boolean getLastPage() {
		return pen.lastPage;
	}

	/**
	 * Provides a quick way to get the page count in pages based on
	 * current properties set here.
	 */
	public int getPageCount() {

		// if page count requested before items per page set, force
		// the items per page to the initial value
		if (pen.itemsPerPage == 0) {
			pen.itemsPerPage = itemsPerPage_configValue;
			pen.pagesPerBlock = pagesPerBlock_configValue;
		}

		int result = 1; // at least one page
		try {
			// Ceiling division: 25 items at 10 per page gives 2, then 3 because 20 < 25. Zero
			// items gives 0 pages. The initial 1 survives only a division by zero.
			result = pen.numberOfItems/pen.itemsPerPage;
			if (pen.itemsPerPage*result < pen.numberOfItems) {
				result = result + 1;
			}
		} catch (Exception ex) {
			// zero items per page: keep one page
		}
		return result;
	}
	
	/**
	 * The skip amount is the number of items that should be skipped in the 
	 * data handler.
	 * @return 0 based number of items the data engine should skip.
	 */
	public int getSkipAmount() {
		// Page 3 at 10 per page skips 20 items.
		return (pen.currentPage-1) * pen.itemsPerPage;
	}
	

	public void addPagingInfo(ADOM result) {
		ADOMNode pi = new ADOMNode("paging-info");
		result.addNode(pi);

		// Blocks group pages for the page cursor. With page 13 and 5 pages per block, this is
		// block 3, covering pages 11 to 15, with the last page cut to the page count.
		int currentBlock = (pen.currentPage-1) / (pen.pagesPerBlock<1?10:pen.pagesPerBlock) + 1;
		int fromPage = (currentBlock-1)*pen.pagesPerBlock + 1;
		int toPage   = currentBlock * pen.pagesPerBlock;
		int pageCount = getPageCount();
		if (toPage > pageCount) toPage = pageCount;
		
		pi.addAttribute("cp", ""+pen.currentPage);
		pi.addAttribute("noi",""+pen.numberOfItems);
		pi.addAttribute("ipp",""+pen.itemsPerPage);
		pi.addAttribute("ppb",""+pen.pagesPerBlock);
		pi.addAttribute("lp", ""+pen.lastPage);
		pi.addAttribute("mp", ""+pen.morePages);
		pi.addAttribute("fp", ""+fromPage);
		pi.addAttribute("tp", ""+toPage);

		String val = "cp:"+pen.currentPage
		   +";noi:"+pen.numberOfItems
		   +";ipp:"+pen.itemsPerPage
		   +";ppb:"+pen.pagesPerBlock
		   +";lp:"+pen.lastPage
		   +";mp:"+pen.morePages
		   +";fp:"+fromPage
		   +";tp:"+toPage;
		   
		pi.setValue(val);
	}
	
	/**
	 * Returns the same text that addPagingInfo stores as the node value.
	 */
	public String getPagingInfo() {
		int currentBlock = (pen.currentPage-1) / (pen.pagesPerBlock<1?10:pen.pagesPerBlock) + 1;
		int fromPage = (currentBlock-1)*pen.pagesPerBlock + 1;
		int toPage   = currentBlock * pen.pagesPerBlock;
		int pageCount = getPageCount();
		if (toPage > pageCount) toPage = pageCount;
		String val = "cp:"+pen.currentPage
		   +";noi:"+pen.numberOfItems
		   +";ipp:"+pen.itemsPerPage
		   +";ppb:"+pen.pagesPerBlock
		   +";lp:"+pen.lastPage
		   +";mp:"+pen.morePages
		   +";fp:"+fromPage
		   +";tp:"+toPage;
		return val;
	}

	
// -----------------------------------------------------------------
// PagingEntry
// -----------------------------------------------------------------
	
	private class PagingEntry {

		protected int currentPage = 1;
		protected int itemsPerPage = 1;
		protected int pagesPerBlock = 1;
		protected int numberOfItems = 0;
		protected boolean morePages = false;
		protected boolean lastPage = false;
		protected boolean needsRefresh = false;

		private PagingEntry() {}

		/**
		 * Fields are read in the order toString writes them, so both methods must change together.
		 */
		private PagingEntry(String s) {
			StringParser sp = new StringParser(s, ';');
			while (!sp.eos()) {
				currentPage   = sp.nextItemAsInt(1);
				itemsPerPage  = sp.nextItemAsInt(0);
				pagesPerBlock = sp.nextItemAsInt(0);
				numberOfItems = sp.nextItemAsInt(0);
				morePages     = sp.nextItemAsBoolean();
				lastPage      = sp.nextItemAsBoolean();
				needsRefresh  = sp.nextItemAsBoolean();
			}
		}
		
		@Override
		public String toString() {
			StringBuffer s = new StringBuffer(30);
			s.append(currentPage);
			s.append(';');
			s.append(itemsPerPage);
			s.append(';');
			s.append(pagesPerBlock);
			s.append(';');
			s.append(numberOfItems);
			s.append(';');
			s.append(morePages);
			s.append(';');
			s.append(lastPage);
			s.append(';');
			s.append(needsRefresh);
			return s.toString();
		}
	}
}
