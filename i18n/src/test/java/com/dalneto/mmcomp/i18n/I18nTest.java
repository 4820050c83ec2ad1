/*
 * Drives the private readers of ResourceDataService and ResourceJavaScript by reflection. Items of
 * a .res file are read into an ADOM for a language and printed as "id=value;", and ADOM items
 * become JavaScript array lines for a list of types. A path for a language file must also lie
 * beside the named file.
 */
package com.dalneto.mmcomp.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The work of ResourceDataService and ResourceJavaScript behind their mor.I18N check: the items of
 * a .res file (one file for all languages or one a language) and the JavaScript arrays.
 */
public class I18nTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Method method(Class<?> cls, String name, Class<?>... types) throws Exception {
        Method m = cls.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    /** The items of a .res file as ResourceDataService reads them for lang (null: the item text). */
    private String read(File file, String lang) throws Exception {
        // Each element child of the root goes through readItem in turn; the type check skips text
        // and other nodes.
        Method readItem = method(ResourceDataService.class, "readItem", ADOM.class, Element.class, String.class);
        ADOM adom = new ADOM();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
                readItem.invoke(new ResourceDataService(), adom, nodes.item(i), lang);
        StringBuilder items = new StringBuilder();
        for (Iterator it = adom.getNodes(); it.hasNext();) {
            ADOMNode n = (ADOMNode) it.next();
            // A missing value is appended as "null".
            items.append(n.getAttribute("id")).append('=').append(n.getValue()).append(';');
        }
        return items.toString();
    }

    private File write(String name, String xml) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void resourceFileInOneAndInSeparateLanguages() throws Exception {
        File one = write("labels.res", "<root><item id=\"SAVE\"><en>Save</en><de> Speichern </de></item>"
            + "<item id=\"NEW\"><en>New</en></item><other id=\"X\">x</other></root>");
        // For de, the de text of SAVE is trimmed; NEW has no de child and gets a null value; the
        // other element adds no item.
        assertEquals("SAVE=Speichern;NEW=null;", read(one, "de"));
        File de = write("labels_de.res", "<root><item id=\"SAVE\">\n  Speichern\n</item></root>");
        // A file of one language is read with null, taking the item's own text with the line
        // breaks and spaces around it trimmed.
        assertEquals("SAVE=Speichern;", read(de, null));

        // the file of a language must lie beside the named one
        Method inDir = method(ResourceDataService.class, "isInDirectory", File.class, File.class);
        assertTrue((Boolean) inDir.invoke(null, tmp.getRoot(), de));
        // A language part holding "../" puts x.res in a folder below the root, not beside the
        // named file, so it is refused.
        assertFalse((Boolean) inDir.invoke(null, tmp.getRoot(), new File(tmp.getRoot(), "labels_../x.res")));
    }

    @Test
    public void arraysOfFileAndDatabaseItemsWithEscapedTexts() throws Exception {
        ADOM adom = new ADOM();
        // Items can carry type and seq as attributes with the text as value, or TYPE, SEQ or CODE
        // and TEXT as child values; both forms end up in one array.
        ADOMNode file = new ADOMNode("item", "Monday");
        file.addAttribute("type", "day");
        file.addAttribute("seq", "0");
        adom.addNode(file);
        ADOMNode row = adom.addNode("item");
        row.setNodeValue("TYPE", "day");
        row.setNodeValue("SEQ", "1");
        row.setNodeValue("TEXT", "Tues'day\r\nnext\rline");
        ADOMNode msg = adom.addNode("item");
        msg.setNodeValue("TYPE", "msg");
        msg.setNodeValue("CODE", "DONE");
        msg.setNodeValue("TEXT", "It's done");

        Method append = method(ResourceJavaScript.class, "appendArrayItems", ADOM.class, String.class, StringBuffer.class);
        StringBuffer script = new StringBuffer();
        // A type with "*" gives an array keyed by CODE in quotes instead of by SEQ; a type with no
        // items, such as none, adds no line at all.
        for (String type : new String[] { "day", "*msg", "none" })
            append.invoke(new ResourceJavaScript(), adom, type, script);
        // A quote becomes \' and both \r\n and a lone \r become \n, so "Tues'day\r\nnext\rline" is
        // written as 'Tues\'day\nnext\nline'.
        assertEquals("I18Nres.array_day = new Array(); \n"
            + "I18Nres.array_day[0]  = 'Monday';\n"
            + "I18Nres.array_day[1]  = 'Tues\\'day\\nnext\\nline';\n"
            + "I18Nres.array_msg = new Array(); \n"
            + "I18Nres.array_msg[\"DONE\"]  = 'It\\'s done';\n", script.toString());
    }
}
