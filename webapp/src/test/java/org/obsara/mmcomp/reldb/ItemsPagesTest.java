/*
 * Uses the item list and detail pages the way a browser user would, posting the save form to
 * ProcessManager.doms and reading the results back from the HTML. ROW picks the id and the name
 * out of each list row. ids and names return one of the two captured groups for every row, in row
 * order. find returns group 1 of the first match, or fails the test. All tests share one database,
 * so most checks compare relative positions or counts taken before and after a step rather than
 * fixed contents.
 */
package org.obsara.mmcomp.reldb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.junit.Test;
import org.obsara.servlet.TestWebApp;

/**
 * The pages /items and /item of the web application on its embedded database appdb
 * (WEB-INF/MM-INF/config/database.xml), used as a person would: lists, paging links, forms.
 * The tests share one database; rows they add have names that sort after the shipped ones.
 */
public class ItemsPagesTest {

    /**
     * Matches one list row. Group 1 is the numeric id cell and group 2 is the linked name; the id
     * inside the link is not captured.
     */
    private static final Pattern ROW = Pattern.compile("<td>(\\d+)</td><td><a href=\"item.mmpage\\?id=\\d+\">([^<]*)</a>");

    private static List<Integer> ids(String page) {
        List<Integer> ids = new ArrayList<>();
        for (Matcher m = ROW.matcher(page); m.find();)
            ids.add(Integer.valueOf(m.group(1)));
        return ids;
    }

    private static List<String> names(String page) {
        List<String> names = new ArrayList<>();
        for (Matcher m = ROW.matcher(page); m.find();)
            names.add(m.group(2));
        return names;
    }

    /**
     * Compiles the pattern on every call and returns group 1 of its first match, so the pattern
     * must contain at least one capture group.
     */
    private static String find(String regex, String page) {
        Matcher m = Pattern.compile(regex).matcher(page);
        assertTrue(regex + " in\n" + page, m.find());
        return m.group(1);
    }

    /** The form of /items (record block "item" of the command save). */
    private static Map<String, String> saveForm(String id, String name, String price) {
        // A LinkedHashMap keeps the fields in insertion order. _pbinfo declares record block item
        // with one record and the columns ID, NAME, PRICE, and the pf_1_ fields carry the values
        // of record 1. An empty id inserts a new row; a number updates the row with that id, as
        // the tests below show.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("_cmd", "save");
        form.put("_originpage", "/items");
        form.put("_pbinfo", "item;1;ID,NAME,PRICE");
        form.put("px_1_recstat", "NAME PRICE");
        form.put("pf_1_ID", id);
        form.put("pf_1_NAME", name);
        form.put("pf_1_PRICE", price);
        return form;
    }

    @Test
    public void theNextPageIsReadFromTheKeptResultSet() throws Exception {
        TestWebApp app = TestWebApp.get();
        TestWebApp.Browser browser = app.browser();
        String first = browser.get("/items.mmpage").body;
        List<Integer> page1 = ids(first);
        // The first page holds five rows, ordered by descending id.
        assertEquals(first, 5, page1.size());
        assertTrue(first, page1.get(0) > page1.get(4));   // newest first
        // Keeps the next link from the first page. Following it later reads from the result set
        // kept in this browser's session.
        String next = find("class=\"next\" href=\"([^\"]+)\"", first);

        // a row added meanwhile by someone else does not move the rows of the kept result set
        app.browser().post("/ProcessManager.doms", saveForm("", "Zucchini", "1"));
        String second = browser.get("/" + next).body;
        List<Integer> page2 = ids(second);
        assertTrue(second, second.contains("Page 2"));
        assertEquals(second, 5, page2.size());
        // Page 2 continues below the last id of page 1, so the inserted row did not shift it. For
        // example, if page 1 showed ids 20 to 16, page 2 starts below 16.
        assertTrue(second, page2.get(0) < page1.get(4));

        // the page without navigation queries again: the new row moves page 2 by one
        assertEquals(page1.get(4), ids(browser.get("/items.mmpage").body).get(0));
    }

    @Test
    public void postingTheFormAddsARowThatTheListShowsAndPostingWithTheIdUpdatesIt() throws Exception {
        TestWebApp app = TestWebApp.get();
        // nanoTime makes the name unique in the shared database.
        String name = "Quince " + System.nanoTime();
        TestWebApp.Reply saved = app.browser().post("/ProcessManager.doms", saveForm("", name, "2.5"));
        assertEquals(saved.toString(), 200, saved.status);
        // The reply names the new id after "Saved: #", and that number is captured for the
        // requests below.
        int id = Integer.parseInt(find("Saved: #(\\d+) " + name, saved.body));
        // The saved record is echoed as escaped XML, so the tags appear as &lt; and &gt; entities.
        assertTrue(saved.body, saved.body.contains("&lt;ID&gt;" + id + "&lt;/ID&gt;&lt;NAME&gt;" + name + "&lt;/NAME&gt;"));

        String list = app.get("/items.mmpage").body;
        // A fresh request lists the new row first, which agrees with the newest-first order.
        assertEquals(list, Integer.valueOf(id), ids(list).get(0));
        assertEquals(list, name, names(list).get(0));

        // the steps after the insert: CRC32 of NAME and PRICE, and the CLOB NOTES of the saved row
        CRC32 crc = new CRC32();
        // The expected checksum is CRC32 over the NAME bytes followed by the PRICE text, both in
        // the platform default charset. Swapping the two updates would give a different value.
        crc.update(name.getBytes());
        crc.update("2.5".getBytes());
        String item = app.get("/item.mmpage?id=" + id).body;
        assertTrue(item, item.contains("<dd class=\"notes\">Saved as " + name + " with CRC32 " + crc.getValue() + "</dd>"));

        // Posting the same id updates the row instead of adding one. The price 3 is then shown
        // formatted as 3.00.
        app.browser().post("/ProcessManager.doms", saveForm("" + id, name + " ripe", "3"));
        item = app.get("/item.mmpage?id=" + id).body;
        assertTrue(item, item.contains("<h1>Item " + name + " ripe</h1>"));
        assertTrue(item, item.contains("<dd class=\"price\">3.00</dd>"));
    }

    @Test
    public void postingWithoutANameEndsOnTheErrorPageWithTheDatabaseMessage() throws Exception {
        TestWebApp app = TestWebApp.get();
        // Records the row count before the post that is expected to fail.
        String count = find("<span class=\"count\">(\\d+)</span>", app.get("/items.mmpage").body);
        TestWebApp.Reply reply = app.browser().post("/ProcessManager.doms", saveForm("", "", "2.5"));
        assertTrue(reply.body, reply.body.contains("<h1>Process error</h1>"));
        // The error page must carry the database's NOT NULL message.
        assertTrue(reply.body, reply.body.contains("NULL not allowed for column \"NAME\""));
        // The count must be unchanged, which shows the failed insert left no row behind.
        assertEquals(count, find("<span class=\"count\">(\\d+)</span>", app.get("/items.mmpage").body));
    }

    @Test
    public void theStoredPhotoIsExportedToAFileThePageShows() throws Exception {
        TestWebApp app = TestWebApp.get();
        Map<String, String> form = new LinkedHashMap<>();
        form.put("_cmd", "photo");
        form.put("_originpage", "/item");
        form.put("id", "2");
        // The photo command answers with a redirect back to the item page.
        TestWebApp.Reply reply = app.browser().post("/ProcessManager.doms", form);
        assertEquals(reply.toString(), 302, reply.status);
        assertTrue(reply.location, reply.location.endsWith("/item.mmpage?id=2"));

        // The image source found on the page is fetched as a plain URL, outside the test browser.
        // Its bytes must equal the file images/item.png under the application root.
        String src = find("<img src=\"([^\"]+)\"", app.get("/item.mmpage?id=2").body);
        byte[] photo;
        try (InputStream in = new URL(app.url(src)).openStream()) {
            photo = in.readAllBytes();
        }
        assertArrayEquals(Files.readAllBytes(new File(app.root(), "images/item.png").toPath()), photo);
    }

    @Test
    public void storedProcedureTableExistsAndOrderByOnTheListPage() throws Exception {
        TestWebApp app = TestWebApp.get();
        // prefix=B narrows the list to a single row, and the page also reports whether the table
        // ITEM exists.
        String page = app.get("/items.mmpage?prefix=B").body;
        assertTrue(page, page.contains("<span class=\"count\">1</span> (table ITEM exists: true)"));

        // NAME,a orders the list by NAME, so Apple comes first.
        assertEquals("Apple", names(app.get("/items.mmpage?items_orderby=NAME,a").body).get(0));
        // a column that is not listed is not put into the SQL: the default order applies
        assertEquals(ids(app.get("/items.mmpage").body),
                ids(app.get("/items.mmpage?items_orderby=NAME%20DESC%3B%20DROP%20TABLE%20ITEM,a").body));
    }
}
