/*
 * Calls each AJAX service over HTTP with _originpage=/ajax and a _cfg or _cmd that names a
 * configured unit, then checks fragments of the single-quoted, JSON-like answers. The get helper
 * requires status 200, so a service error is recognized by the !ERROR: prefix in the body, not by
 * the status. Multipart answers are split on the $_RESPONSE_SEPARATOR_$ marker, and each part is
 * checked in order. Only the view-state test uses a browser, because its second request must see
 * what the first one stored.
 */
package org.obsara.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The AJAX services of WEB-INF/MM-INF/config/services.xml on the page /ajax (ajax.xsl, areas
 * marked mo:type="RefreshableArea"; units in config/pages/ajax.xml), through HTTP.
 */
public class AjaxTest {

    /**
     * The fruit data source as the answers render it: the column names under meta, then one array
     * per row, apple/red and banana/yellow.
     */
    private static final String FRUIT_ITEMS = "'meta':['NAME','COLOR'],'item':[['apple','red'],['banana','yellow']]";

    /**
     * Every reply that passes through here must have status 200. The reply's text becomes the
     * failure message when it does not.
     */
    private static TestWebApp.Reply get(String path) throws Exception {
        TestWebApp.Reply reply = TestWebApp.get().get(path);
        assertEquals(reply.toString(), 200, reply.status);
        return reply;
    }

    @Test
    public void refreshAreasAnswersTheNewContentOfTheArea() throws Exception {
        // The full page renders the greeting from the name parameter. This confirms the area's
        // content before it is refreshed.
        assertTrue(get("/ajax.mmpage?name=Ann").body.contains("Hello Ann!"));
        TestWebApp.Reply reply = get("/RefreshAreas.doms?_originpage=/ajax&_cfg=greeting&name=Bob");
        // The answer starts with an empty name and type and the refreshAreas handler. It then
        // carries the area's new HTML, whose div declares the mo namespace.
        assertTrue(reply.toString(), reply.body.startsWith("{'name':'','type':'','handler':'AjaxMgr.refreshAreasResponseHandler'"));
        assertTrue(reply.toString(), reply.body.contains("'html':['<div xmlns:mo=\"http://www.obsara.org/mo\" mo:name=\"greeting\" mo:type=\"RefreshableArea\">Hello Bob!</div>']"));
    }

    @Test
    public void refreshAreasWithoutCfgAnswersAnError() throws Exception {
        assertTrue(get("/RefreshAreas.doms?_originpage=/ajax").body.startsWith("!ERROR:"));
    }

    @Test
    public void refreshFieldsAnswersTheItemsOfTheDataSource() throws Exception {
        TestWebApp.Reply reply = get("/RefreshFields.doms?_originpage=/ajax&_cfg=fruit");
        assertTrue(reply.toString(), reply.body.contains("'handler':'AjaxMgr.refreshFieldsResponseHandler'"));
        assertTrue(reply.toString(), reply.body.contains(FRUIT_ITEMS));
    }

    @Test
    public void refreshOptionsAnswersTheItemsOfTheDataSource() throws Exception {
        TestWebApp.Reply reply = get("/RefreshOptions.doms?_originpage=/ajax&_cfg=fruit");
        assertTrue(reply.toString(), reply.body.contains("'handler':'AjaxMgr.refreshOptionsResponseHandler'"));
        assertTrue(reply.toString(), reply.body.contains(FRUIT_ITEMS));
    }

    @Test
    public void refreshBlocksAnswersOnePartPerDataSource() throws Exception {
        TestWebApp.Reply reply = get("/RefreshBlocks.doms?_originpage=/ajax&_cfg=blocks");
        // The blocks configuration gives a part whose props hold blockSeq 0, followed directly by
        // the fruit items.
        assertTrue(reply.toString(), reply.body.contains("'props':{ 'blockSeq':'0'}," + FRUIT_ITEMS));
    }

    @Test
    public void ajaxActionAnswersTheDataSource() throws Exception {
        TestWebApp.Reply reply = get("/AjaxAction.doms?_originpage=/ajax&_cfg=fruit");
        assertTrue(reply.toString(), reply.body.contains(FRUIT_ITEMS));
    }

    @Test
    public void ajaxViewStateKeepsThePostedFieldsForThePage() throws Exception {
        TestWebApp.Browser browser = TestWebApp.get().browser();
        // Without _vars the call stores the posted color and answers an empty object. The second
        // call lists color in _vars and gets the stored red back from the same session.
        assertEquals("{}", browser.get("/AjaxViewState.doms?_originpage=/ajax&color=red").body);
        assertEquals("{'color':'red'}", browser.get("/AjaxViewState.doms?_originpage=/ajax&_vars=color").body);
    }

    @Test
    public void executeMScriptRunsTheScriptAndSetResultFieldAddsAField() throws Exception {
        TestWebApp.Reply reply = get("/ExecuteMScript.doms?_originpage=/ajax&_cfg=echo&name=Eve");
        // The split pattern escapes the dollar signs, which would otherwise act as regex anchors.
        // Exactly two parts means the answer contains exactly one separator.
        String[] parts = reply.body.split("\\$_RESPONSE_SEPARATOR_\\$");
        assertEquals(reply.toString(), 2, parts.length);
        assertTrue(reply.toString(), parts[0].contains("'handler':'AjaxMgr.dummyResponseHandler'"));
        assertTrue(reply.toString(), parts[1].startsWith("{'name':'*ResultFields','type':'*ResultFields','handler':'', 'props':{ 'echo':'Eve'}"));
    }

    @Test
    public void ajaxProcessManagerRunsTheAjaxProcessCommandIntoAMultipartAnswer() throws Exception {
        // The refresh command answers two parts in order: the greeting area first, then the fruit
        // fields.
        TestWebApp.Reply reply = get("/AjaxProcessManager.doms?_originpage=/ajax&_cmd=refresh&name=Dan");
        String[] parts = reply.body.split("\\$_RESPONSE_SEPARATOR_\\$");
        assertEquals(reply.toString(), 2, parts.length);
        assertTrue(reply.toString(), parts[0].startsWith("{'name':'greetingArea.0',"));
        assertTrue(reply.toString(), parts[0].contains("'targetAreas':'greeting'"));
        assertTrue(reply.toString(), parts[0].contains(">Hello Dan!</div>"));
        assertTrue(reply.toString(), parts[1].startsWith("{'name':'fruitFields.0',"));
        assertTrue(reply.toString(), parts[1].contains(FRUIT_ITEMS));
    }

    @Test
    public void ajaxProcessManagerAnswersAnErrorForAnUnknownCommand() throws Exception {
        TestWebApp.Reply reply = get("/AjaxProcessManager.doms?_originpage=/ajax&_cmd=nosuch");
        // The error text must also name the unknown command.
        assertTrue(reply.toString(), reply.body.startsWith("!ERROR:") && reply.body.contains("nosuch"));
    }
}
