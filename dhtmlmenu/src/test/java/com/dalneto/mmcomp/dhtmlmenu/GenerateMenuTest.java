/*
 * Builds menu trees with GenerateMenu's private builders, reached by reflection, and renders them
 * through begin, item and end templates so that the output text shows each item's level and
 * nesting. One test checks that a dotted H column and ID/PARENT_ID links give the same menu, the
 * other that a skipped level is refused. JUnit makes a new instance for each test, so every test
 * has its own menu and request.
 */
package com.dalneto.mmcomp.dhtmlmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;
import org.obsara.config.ConfigParameter;
import org.obsara.security.SecurityContext;
import org.obsara.servlet.DummyRequest;
import org.obsara.servlet.ObsaRaRequest;

/**
 * The menu of GenerateMenu behind its mor.DHTMLMenu check: the tree built from the rows (by the
 * dotted column H or by ID/PARENT_ID) and rendered through the parts templates, without a
 * security context (every row visible).
 */
public class GenerateMenuTest {

    private final GenerateMenu menu = new GenerateMenu();
    private final DummyRequest request = new DummyRequest();

    private static Properties row(String id, String parentId, String h, String text, String href) {
        Properties p = new Properties();
        p.setProperty("ID", id);
        p.setProperty("PARENT_ID", parentId);
        p.setProperty("H", h);
        p.setProperty("TEXT", text);
        p.setProperty("HREF", href);
        return p;
    }

    /**
     * Runs a private method of the menu; the cause of an InvocationTargetException is rethrown so
     * that tests see the method's own exception and message.
     */
    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GenerateMenu.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(menu, args);
        }
        catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** The tree of the rows as buildMenu builds it for genby 1 (H) or 2 (ID/PARENT_ID), rendered as doService renders it. */
    private String render(String builder, ArrayList rows) throws Exception {
        Object tree = call(builder, new Class<?>[] { ArrayList.class }, rows);
        // The nested MenuItem class is found by its binary name, since getDeclaredMethod needs the
        // exact parameter types of renderItems.
        Class<?> item = Class.forName(GenerateMenu.class.getName() + "$MenuItem");
        // Each item line shows level, text, href and whether the item has children; every level of
        // children is wrapped in the "[" and "]" lines of the begin and end parts.
        return (String) call("renderItems",
            new Class<?>[] { item, ObsaRaRequest.class, boolean.class, boolean.class, ConfigParameter.class,
                ConfigParameter.class, ConfigParameter.class, SecurityContext.class },
            tree, request, false, false, new ConfigParameter("parts.begin", "["),
            new ConfigParameter("parts.item", "@(v:menuLevel) @(v:TEXT) @(v:HREF) @(v:hasChildren)"),
            new ConfigParameter("parts.end", "]"), null);
    }

    @Test
    public void theSameMenuFromHierarchyAndFromParentIds() throws Exception {
        // Items has no href, hence the two spaces; the href ending in "rand=" comes out with
        // '+getRand()+' appended.
        String expected = "[\n"
            + "1 Home index.mmpage false\n"
            + "1 Items  true\n"
            + "[\n"
            + "2 List items.mmpage false\n"
            + "2 Sorted sorted.mmpage?rand='+getRand()+' true\n"
            + "[\n"
            + "3 Cheap sorted.mmpage?p=1 false\n"
            + "]\n"
            + "]\n"
            + "1 About about.mmpage false\n"
            + "]\n";

        ArrayList byH = new ArrayList();
        // Levels follow the dots of H: "2.2.1" is a third-level item under "2.2", which is under
        // "2".
        byH.add(row("1", "-1", "1", "Home", "index.mmpage"));
        byH.add(row("2", "-1", "2", "Items", ""));
        byH.add(row("3", "2", "2.1", "List", "items.mmpage"));
        byH.add(row("4", "2", "2.2", "Sorted", "sorted.mmpage?rand="));
        byH.add(row("6", "4", "2.2.1", "Cheap", "sorted.mmpage?p=1"));
        byH.add(row("5", "-1", "3", "About", "about.mmpage"));
        assertEquals(expected, render("buildFromRows", byH));

        // by ID/PARENT_ID the order of the rows among siblings is kept, children may come before their parent
        ArrayList byParent = new ArrayList();
        // Cheap names parent 4 before row 4 appears, and List comes before its parent Items, yet
        // the tree is the same.
        byParent.add(row("6", "4", "", "Cheap", "sorted.mmpage?p=1"));
        byParent.add(row("1", "-1", "", "Home", "index.mmpage"));
        byParent.add(row("3", "2", "", "List", "items.mmpage"));
        byParent.add(row("2", "-1", "", "Items", ""));
        byParent.add(row("4", "2", "", "Sorted", "sorted.mmpage?rand="));
        byParent.add(row("5", "-1", "", "About", "about.mmpage"));
        assertEquals(expected, render("buildByParentId", byParent));
    }

    @Test
    public void aLevelSkippedInTheHierarchyIsRefused() throws Exception {
        ArrayList rows = new ArrayList();
        rows.add(row("1", "-1", "1", "Home", ""));
        // "1.1.1" directly under "1" skips the level "1.1", so the build throws.
        rows.add(row("2", "1", "1.1.1", "Deep", ""));
        try {
            render("buildFromRows", rows);
            fail();
        }
        catch (Exception e) {
            assertEquals("Invalid Menu Hierarchy!", e.getMessage());
        }
    }
}
