package com.dalneto.mmcomp.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;
import org.obsara.config.ConfigCache;
import org.obsara.servlet.TestWebApp;
import org.obsara.startable.StartableConfig;
import org.obsara.startable.StartableManager;
import org.quartz.impl.SchedulerRepository;

/**
 * The scheduler of config/scheduler.xml tried without a licence: the startable prints its licence
 * error and schedules nothing, and the command /scheduler.schedule (SchedulerProcess) answers with
 * its licence error.
 */
public class SchedulerWebTest {

    @Test
    public void startableLogsItsLicenceErrorAndSchedulesNothing() throws Exception {
        TestWebApp app = TestWebApp.get();
        // the shipped unit started as StartupServlet starts it, with System.err caught
        StartableConfig config = new StartableConfig(ConfigCache.getUnit("startable", "scheduler"));
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream systemErr = System.err;
        // The startable prints its error to System.err. The stream is restored in finally so later
        // output is not lost.
        System.setErr(new PrintStream(err, true));
        try {
            new ScheduleManager().doStart(StartableManager.getStartableContext(config));
        }
        finally {
            System.setErr(systemErr);
        }
        assertTrue(err.toString(), err.toString().contains("No licence is available for mor.Scheduler"));
        // a licensed ScheduleManager would have built the Quartz scheduler after one scan (5 s) and
        // run the boot-time command 1 s later
        Thread.sleep(7000);
        // No Quartz scheduler may be registered anywhere in the JVM.
        assertTrue(SchedulerRepository.getInstance().lookupAll().isEmpty());
        assertFalse(new File(app.root(), "WEB-INF/scheduler/note.xml").exists());
    }

    @Test
    public void schedulerProcessAnswersWithItsLicenceError() throws Exception {
        TestWebApp.Browser browser = TestWebApp.get().browser();
        assertTrue(browser.get("/scheduler.mmpage").body.contains("value=\"schedule\""));
        TestWebApp.Reply reply = browser.post("/ProcessManager.doms", "_cmd", "schedule", "_originpage", "/scheduler");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.toString(), reply.body.contains("No licence is available for mor.Scheduler"));
        // A refused command must not have created a scheduler either.
        assertTrue(SchedulerRepository.getInstance().lookupAll().isEmpty());
    }
}
