/*
 * Drives the running web application through TestWebApp and checks its answers by scanning the
 * returned HTML with regular expressions. The sorting test keeps one browser for all its requests,
 * so the order chosen by a click is still there on the next page. The other tests send requests on
 * their own. The column helper gathers the text of table cells by class, and link turns the href
 * of an anchor into an application path that the browser can request.
 */
package com.dalneto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.obsara.servlet.TestWebApp;

/**
 * The components dhtmlmenu, i18n and util in the running web application
 * (config/menu.xml, i18n.xml, util.xml): the pages /sorted (orderBy) and /context
 * (setDbContextAttr), and the licensed menu and resource jobs, which answer with their licence
 * error since the application has no licence.
 */
public class MenuI18nUtilWebTest {

    /**
     * Collects, in page order, the text of each td whose class attribute equals cls exactly. A
     * cell holding a nested tag is skipped because [^<]* stops at the first '<'. The list is empty
     * when nothing matches.
     */
    private static List<String> column(String cls, String page) {
        List<String> values = new ArrayList<>();
        for (Matcher m = Pattern.compile("<td class=\"" + cls + "\">([^<]*)</td>").matcher(page); m.find();)
            values.add(m.group(1));
        return values;
    }

    /**
     * Returns the href of the first anchor with the given class, with a slash put in front so the
     * relative href becomes an application path. When no such anchor exists the test fails and
     * prints the whole page.
     */
    private static String link(String cls, String page) {
        Matcher m = Pattern.compile("<a class=\"" + cls + "\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, m.find());
        return "/" + m.group(1);
    }

    @Test
    public void sortedPageFollowsTheClickedColumnAndFlipsOnTheSecondClick() throws Exception {
        TestWebApp.Browser browser = TestWebApp.get().browser();
        // This browser is reused for the rest of the test, so the order picked by each click stays
        // in its session.
        String page = browser.get("/sorted.mmpage").body;
        // no click yet: the default column -PRICE
        List<BigDecimal> prices = new ArrayList<>();
        for (String p : column("price", page))
            prices.add(new BigDecimal(p));
        // Copies the parsed prices and sorts the copy largest first. The test passes only if the
        // page was already in that order, for example 9.50, 4.00, 1.20.
        List<BigDecimal> descending = new ArrayList<>(prices);
        descending.sort(Collections.reverseOrder());
        // Requires at least twelve rows, so the order check covers a real list and not one or two
        // values.
        assertTrue(page, prices.size() >= 12);
        assertEquals(descending, prices);

        // The first click on the NAME header sorts ascending by name. The check compares without
        // case, so apple before Banana counts as ascending.
        page = browser.get(link("NAME", page)).body;
        List<String> names = column("name", page);
        List<String> ascending = new ArrayList<>(names);
        ascending.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(ascending, names);

        // A second click on the same header flips the order to descending, so the reversed
        // ascending list must match.
        page = browser.get(link("NAME", page)).body;
        Collections.reverse(ascending);
        assertEquals(ascending, column("name", page));
        // the chosen order is kept as a page variable
        assertEquals(ascending, column("name", browser.get("/sorted.mmpage").body));
    }

    @Test
    public void setDbContextAttrSetsTheAttributeThroughTheRoutine() throws Exception {
        // In the encoded query, %27 is an apostrophe and + is a space. The value therefore arrives
        // as it's red, and it must appear unescaped in the dd with id COLOR.
        String page = TestWebApp.get().get("/context.mmpage?color=it%27s+red").body;
        assertTrue(page, page.contains("<dd id=\"COLOR\">it's red</dd>"));
    }

    @Test
    public void menuAndResourceJobsAnswerWithTheLicenceError() throws Exception {
        TestWebApp app = TestWebApp.get();
        // Each entry pairs the URL of a job with the component name that its licence error must
        // mention.
        String[][] jobs = {
            { "/GenerateMenu.doms?config=main", "mor.DHTMLMenu" },
            { "/i18n.labels.mmpage", "mor.I18N" },
            { "/i18n.langfiles.mmpage?_lang=de", "mor.I18N" },
            { "/i18n.dblabels.mmpage", "mor.I18N" },
            { "/ResourceJavaScript.doms", "mor.I18N" } };
        for (String[] job : jobs) {
            TestWebApp.Reply reply = app.get(job[0]);
            assertTrue(reply.toString(), reply.body.contains("No licence is available for " + job[1]));
            // The body must not contain an exception text, so the job answered with the licence
            // refusal rather than failing.
            assertFalse(reply.toString(), reply.body.contains("Exception"));
        }
    }
}
