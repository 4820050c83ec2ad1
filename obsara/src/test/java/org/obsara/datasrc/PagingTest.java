package org.obsara.datasrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.config.ConfigUnit;
import org.obsara.servlet.DummyRequest;
import org.obsara.servlet.ObsaRaSession;
import org.xml.sax.InputSource;

/**
 * The paging arithmetic a paged data source (ReldbQuery) rests on: rows to skip, the current page
 * kept in the session and pulled back into the data, the more-pages and last-page flags, and the
 * page block of the paging info.
 */
public class PagingTest {

    private DummyRequest request;
    private DataSourceConfig dsconfig;

    @Before
    public void setUp() throws Exception {
        final HashMap attrs = new HashMap();
        request = new DummyRequest() {
            {
                mmsession = new ObsaRaSession() {
                    public void setAttribute(String name, Object value) { attrs.put(name, value); }
                    public Object getAttribute(String name) { return attrs.get(name); }
                    public void removeAttribute(String name) { attrs.remove(name); }
                    public String getId() { return "s1"; }
                };
            }
        };
        String xml = "<dataSource name='items'><class>org.obsara.mmcomp.reldb.ReldbQueryDataService</class><itemsPerPage>5</itemsPerPage><pagesPerBlock>2</pagesPerBlock></dataSource>";
        dsconfig = new DataSourceConfig(new ConfigUnit(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement(), "t_1"));
    }

    @Test
    public void skipAmountAndFlagsFollowTheCurrentPage() throws Exception {
        Paging paging = new Paging(request, "items", dsconfig);
        assertEquals(0, paging.getSkipAmount());
        paging.setCurrentPage(3);
        assertEquals(10, paging.getSkipAmount());

        // 12 rows at 5 a page: page 3 holds rows 11 and 12 and is the last one
        paging.setNumberOfItems(12);
        assertEquals(3, paging.getPageCount());
        assertFalse(paging.getMorePages());
        assertTrue(paging.getLastPage());

        // page 2 is followed by more; the state is kept in the session for the next request
        paging.setCurrentPage(2);
        paging.setNumberOfItems(12);
        assertTrue(new Paging(request, "items", dsconfig).getMorePages());
        assertEquals(5, new Paging(request, "items", dsconfig).getSkipAmount());
    }

    @Test
    public void aPagePastTheDataIsPulledBackToTheLastPage() throws Exception {
        Paging paging = new Paging(request, "items", dsconfig);
        paging.setCurrentPage(9);
        paging.setNumberOfItems(12);
        assertEquals(3, paging.getCurrentPage());
        paging.setNumberOfItems(0);
        assertEquals(1, paging.getCurrentPage());
    }

    @Test
    public void anotherPageSizeKeepsTheFirstRowOfTheCurrentPageInView() throws Exception {
        Paging paging = new Paging(request, "items", dsconfig);
        paging.setCurrentPage(3);           // rows 11..15
        paging.setItemsPerPage(10);
        assertEquals(2, paging.getCurrentPage());   // rows 11..20
        assertEquals(10, paging.getSkipAmount());
    }

    @Test
    public void pagingInfoNamesTheBlockOfPagesAroundTheCurrentOne() throws Exception {
        Paging paging = new Paging(request, "items", dsconfig);
        paging.setCurrentPage(3);
        paging.setNumberOfItems(12);
        ADOM adom = new ADOM();
        paging.addPagingInfo(adom);
        ADOMNode info = adom.getNode("paging-info");
        // block 2 of 2 pages a block is pages 3..4, cut to the 3 pages there are
        assertEquals("cp:3;noi:12;ipp:5;ppb:2;lp:true;mp:false;fp:3;tp:3", info.getValue());
        assertEquals("3", info.getAttribute("fp"));
        assertEquals("3", info.getAttribute("tp"));
    }
}
