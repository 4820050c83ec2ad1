/*
 * Tests the licence path from file parsing through the LicenceManager singleton, the merging and
 * revocation in UnitLicences, and the per-session accounting in UsedLicences. The singleton and
 * its usages are shared by all tests, so each test works on its own unit ids.
 */
package com.dalneto.mmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenceManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void licenceFileWithRefusedSerialGrantsNothing() throws IOException {
        File licFile = folder.newFile("site.lic");
        FileOutputStream out = new FileOutputStream(licFile);
        out.write(("# licence of the test site\n"
            + "version 1\n"
            + "licence mor.Net NOT-A-SERIAL 5\n").getBytes("UTF-8"));
        out.close();

        LicenceBundle bundle = new TextLicFileParser().parse(licFile);
        // The parser keeps the licence; the serial is refused only later, when the manager adds
        // the bundle.
        assertEquals(1, bundle.licenceCount());
        assertEquals("NOT-A-SERIAL", bundle.getSerial(0));
        assertFalse(Utils.isValid("NOT-A-SERIAL"));

        LicenceManager manager = LicenceManager.getInstance();
        // Loaded explicitly because getInstance reads only the configured home folder.
        manager.loadLicences(folder.getRoot());

        // A null request checks only that a licence exists; it is false because the refused serial
        // dropped the only licence.
        assertFalse(manager.isLicenceValid("mor.Net", null));
        // No unit id was recorded, so the licence information is empty.
        assertEquals("", manager.if_());
    }

    @Test
    public void invalidSerialRemovesLicenceAndItsUsages() {
        UnitLicences units = new UnitLicences();
        LicenceBundle bundle = new LicenceBundle();
        bundle.addLicence("unit.Twice", "serial-1", 2);
        bundle.addLicence("unit.Twice", "serial-2", 3);
        bundle.addLicence("unit.Once", "serial-3", 1);
        // unit.Twice now holds 2 + 3 = 5 sessions from two serials.
        units.add(bundle);

        // These are the same usages that UnitLicences reaches through getInstance, so the sessions
        // added here are the ones the revocation must clear.
        UsedLicences usages = LicenceManager.getInstance().for_();
        usages.getUsedLicence("unit.Twice").addSession("session-a");
        usages.getUsedLicence("unit.Once").addSession("session-b");

        LicenceBundle revocation = new LicenceBundle();
        revocation.addInvalidSerial("serial-1");
        revocation.addInvalidSerial("serial-3");
        units.add(revocation);

        // Revoking serial-1 leaves 5 - 2 = 3; unit.Once loses its only serial and with it the
        // whole licence.
        assertEquals(3, units.getUnitLicence("unit.Twice").getQuantity());
        assertNull(units.getUnitLicence("unit.Once"));
        List used = Arrays.asList(usages.unitIds().split(","));
        assertFalse(used.contains("unit.Twice"));
        assertFalse(used.contains("unit.Once"));
    }

    @Test
    public void endedSessionFreesItsUsage() {
        LicenceManager manager = LicenceManager.getInstance();
        UnitLicence licence = new UnitLicence("unit.Single");
        licence.addSerial("serial-4", 1);

        // With a quantity of 1 the first session takes the licence and may repeat; a second
        // session is refused, since 1 in use is not below 1.
        assertTrue(manager.isLicenceValid(licence, "session-1"));
        assertTrue(manager.isLicenceValid(licence, "session-1"));
        assertFalse(manager.isLicenceValid(licence, "session-2"));
        // without a session only the licence itself counts
        assertTrue(manager.isLicenceValid(licence, null));

        // Ending the session by its id frees the slot, so the second session now gets it.
        manager.for_().sessionDestroyed(new HttpSessionEvent(session("session-1")));

        assertTrue(manager.isLicenceValid(licence, "session-2"));
    }

    private static HttpSession session(final String id) {
        return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
            new Class[] { HttpSession.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // The stub answers getId with the given id and returns null for every other
                    // method.
                    if(method.getName().equals("getId")) return id;
                    return null;
                }
            });
    }
}
