/*
 * Writes a startable unit file into the fixture's config folder and waits for ProbeStartable to
 * start, then deletes the file and waits for one stop, checking the static counters each time.
 */
package org.obsara.startable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.obsara.servlet.WebAppFixture;

/** Startables through StartupServlet's poller. */
public class StartableTest {

  @Test
  public void unitStartsItsClassAndStopsItWhenTheUnitGoes() throws Exception {
    File unitFile = new File(WebAppFixture.start(), "WEB-INF/MM-INF/config/test-startables.xml");
    WebAppFixture.write(unitFile,
        "<root><startable name=\"probe\"><class>org.obsara.startable.ProbeStartable</class></startable></root>\n");
    // await returns at its deadline without failing, so the assertions that follow report a start
    // that never happened.
    await(1, 0);
    assertEquals(1, ProbeStartable.starts);
    assertTrue(ProbeStartable.hadLogger);

    assertTrue(unitFile.delete());
    await(1, 1);
    assertEquals(1, ProbeStartable.starts);
    assertEquals(1, ProbeStartable.stops);
  }

  /**
   * Polls every 100 ms for up to 20 seconds until both counters have reached the given values.
   */
  private static void await(int starts, int stops) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while ((ProbeStartable.starts < starts || ProbeStartable.stops < stops) && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
  }
}
