package org.obsara.servlet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Changes files of the running test application (target/test-webapp) and waits until the
 * application shows the change: the config scan and the ZIP deployer look every few seconds.
 */
class LiveConfig {

    /** Writes the file with a modification time later than the one it had, so the scan sees it. */
    static void write(File file, String text) throws Exception {
        // The old time is kept so the new one can be set at least two seconds past it.
        long before = file.exists() ? file.lastModified() : 0;
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Two writes in the same second still get times 2000 ms apart, so a scan that compares
        // modification times sees the second write.
        file.setLastModified(Math.max(System.currentTimeMillis(), before + 2000));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Polls the condition for up to 30 seconds; true as soon as it holds. */
    static boolean await(Callable<Boolean> condition) throws Exception {
        // Checks every 300 ms, so about 100 checks in all. Exceptions from the condition are not
        // caught.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (condition.call())
                return true;
            Thread.sleep(300);
        }
        return false;
    }
}
